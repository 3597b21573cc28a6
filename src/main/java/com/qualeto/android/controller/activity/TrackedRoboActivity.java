package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.util.Utils;

import roboguice.activity.RoboActivity;

/**
 * Base of the app's screens: restores the login state on create and applies the skin on resume
 * when it changed since last applied.
 */
public class TrackedRoboActivity extends RoboActivity implements ThemeChanger {
	@Inject
	protected PreferencesHelper prefHelper;
	@Inject
	protected ImageLoader imageLoader;
	@Inject
	private AppStateService appStateService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appStateService.check();
	}

	@Override
	protected void onResume() {
		super.onResume();
		applySkin();
	}

	protected void applySkin() {
		// The decor view's tag holds the skin mode last applied, as ThemeRoboFragment keeps it.
		View decorView = getWindow().getDecorView();
		SkinMode newMode = imageLoader.skinMode();
		if (Utils.shouldUpdateSkin(decorView.getTag(), newMode)) {
			updateSkins(newMode);
			decorView.setTag(newMode);
		}
	}

	protected Bundle getExtras(Bundle savedInstanceState) {
		return savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
	}
}
