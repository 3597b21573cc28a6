/*
 * The two skins; Utils treats a view with no recorded mode as DAY.
 */
package com.qualeto.android.model.domain;

public enum SkinMode {
	DAY, NIGHT
}
