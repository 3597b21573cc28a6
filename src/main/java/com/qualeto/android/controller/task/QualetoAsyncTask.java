/*
 * Base class for the app's background tasks, which sorts failures by type. An
 * AuthenticationException marks the stored user info invalid and opens the login screen. A
 * NetworkErrorException shows a short toast. Anything else goes to processOwnException, which
 * subclasses may override.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;

import roboguice.util.RoboAsyncTask;

/**
 * A refused session sends the user to log in again and a missing network is toasted; any other
 * failure goes to processOwnException.
 */
public abstract class QualetoAsyncTask<T> extends RoboAsyncTask<T> {
	/**
	 * Tagged with the runtime subclass's simple name, so each task logs under its own class rather
	 * than this base class.
	 */
	protected Logger logger = new Logger(getClass());

	@Inject
	protected BaseUserService userService;

	protected QualetoAsyncTask(Context context) {
		super(context);
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.AuthenticationException) {
			userService.markUserInfoInvalid();
			Utils.reLogin(context);
		} else if (e instanceof HttpHelper.NetworkErrorException) {
			ToastUtil.show(context, R.string.network_unavailable, Toast.LENGTH_SHORT);
		} else {
			processOwnException(e);
		}
	}

	/**
	 * By default the exception is only logged.
	 */
	protected void processOwnException(Exception e) throws RuntimeException {
		logger.e(e);
	}
}
