package com.qualeto.android.controller.activity;

import com.qualeto.android.model.domain.SkinMode;

/**
 * A screen that restyles its views for a skin.
 */
public interface ThemeChanger {
	void updateSkins(SkinMode skinMode);
}
