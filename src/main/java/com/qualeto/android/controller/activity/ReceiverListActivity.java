package com.qualeto.android.controller.activity;

import android.content.Intent;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

/**
 * Picks one of the login user's followings to mention; ends with its "screenName".
 */
public class ReceiverListActivity extends AbstractReceiverListActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopBar() {
		topBar.setTitle(getString(R.string.choose_receiver));
	}

	@Override
	protected void onReceiverItemClick(String screenName) {
		setResult(RESULT_OK, new Intent().putExtra("screenName", screenName));
		finish();
	}
}
