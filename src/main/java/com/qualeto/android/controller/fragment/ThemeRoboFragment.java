/*
 * Base fragment that re-skins its view on resume. It does so only when the image loader's skin
 * mode differs from the mode stored in the root view's tag, and then records the new mode in that
 * tag; subclasses override the empty updateSkins.
 */
package com.qualeto.android.controller.fragment;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.ThemeChanger;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Utils;

import roboguice.fragment.RoboFragment;

public class ThemeRoboFragment extends RoboFragment implements ThemeChanger {

	@Inject
	protected ImageLoader imageLoader;
	@Inject
	protected PreferencesHelper prefHelper;

	@Override
	public void onResume() {
		super.onResume();
		SkinMode newMode = imageLoader.skinMode();
		if (Utils.shouldUpdateSkin(getView().getTag(), newMode)) {
			updateSkins(newMode);
			getView().setTag(newMode);
		}
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
	}
}
