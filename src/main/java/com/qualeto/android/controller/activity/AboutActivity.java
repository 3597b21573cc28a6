/*
 * About screen that only sets the injected top bar's title to the app's about-us string. The rest
 * of the screen comes from BaseAboutActivity.
 */
package com.qualeto.android.controller.activity;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_EB7rWPsc.R;
import com.qualeto.android.view.TopBar;

public class AboutActivity extends BaseAboutActivity {

	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.about_us));
	}
}
