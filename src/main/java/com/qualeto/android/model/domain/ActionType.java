/*
 * Three named action kinds; no behaviour is attached to them here.
 */
package com.qualeto.android.model.domain;

public enum ActionType {
	REFRESH, NEW, MORE
}
