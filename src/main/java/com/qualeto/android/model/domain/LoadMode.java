/*
 * Distinguishes REFRESH loads from LOADMORE loads; no behaviour is attached to either here.
 */
package com.qualeto.android.model.domain;

public enum LoadMode {
	REFRESH, LOADMORE
}
