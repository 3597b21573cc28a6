package com.qualeto.android.model.service;

import android.app.Activity;
import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.util.Utils;

public class ActivityService {
	/**
	 * Ends a login screen. With remainInCurrentActivity the user goes back where the login was
	 * asked for; else the login user's own page opens.
	 */
	public void processAfterLogin(Context context, boolean remainInCurrentActivity) {
		if (!remainInCurrentActivity) {
			Utils.startActivity(context, R.string.uri_user_component, null);
		}
		if (context instanceof Activity) {
			((Activity) context).setResult(Activity.RESULT_OK);
			((Activity) context).finish();
		}
	}
}
