/*
 * Registers the device by posting its device id to "first", then stores the returned cookie with
 * that id as the app user info. execute(Context, LoadCallback) sets the caller state. Without a
 * callback the task runs in the background with no dialog; with one, a progress dialog is shown
 * until the task ends. Failures other than network errors re-run the task, up to three attempts in
 * all.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ProgressingDialog;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.util.SafeAsyncTask;

/**
 * 获取程序内部唯一标识
 * 
 */
public class AuthenticateTask extends SafeAsyncTask<JsonNode> {

	private static final Logger logger = new Logger(AuthenticateTask.class);
	private HttpHelper httpHelper;

	private BaseUserService userService;
	private Context context;
	private String identifier;
	private ProgressingDialog progressDialog;
	private LoadCallback callback;
	private boolean success;
	/**
	 * Reset to 0 only by execute(Context, LoadCallback); retries call plain execute() and keep
	 * counting, so failures one and two retry and the third reaches the limit and reports.
	 */
	private int tryCount;

	private final static int RETRY_COUNT_LIMIT = 3;

	public abstract static class LoadCallback {
		protected abstract void onSuccess();
		protected abstract void onException();
	}

	public AuthenticateTask(HttpHelper httpHelper, BaseUserService userService) {
		this.httpHelper = httpHelper;
		this.userService = userService;
	}

	@Override
	protected void onPreExecute() throws Exception {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		identifier = userService.getDeviceId();
		params.put("device", identifier);
		return httpHelper.post("first", params);
	}

	@Override
	protected void onSuccess(JsonNode rootNode) throws Exception {
		userService.updateUserInfo(new BaseUserService.AppUserInfo(rootNode.get("cookie").asText(), identifier));
		if (!isBackgroundWork()) {
			callback.onSuccess();
		}
		success = true;
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		// Network errors are reported once and not retried: the count goes to its limit, so
		// onFinally releases the dialog, and the caller hears of the failure.
		if (e instanceof HttpHelper.NetworkErrorException) {
			ToastUtil.show(context, R.string.network_unavailable, Toast.LENGTH_LONG);
			tryCount = RETRY_COUNT_LIMIT;
			if (!isBackgroundWork()) {
				callback.onException();
			}
		} else {
			logger.e(e);
			tryCount++;
			if (tryCount < RETRY_COUNT_LIMIT) {
				//retry authentication
				execute();
			} else {
				if (!isBackgroundWork()) {
					ToastUtil.show(context, R.string.toast_fail_authenticate, Toast.LENGTH_LONG);
					callback.onException();
				}
			}
		}
	}
	
	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Authentication interrupted.");
		release();
	}
	
	private boolean isBackgroundWork() {
		return callback == null;
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// A retry started in onException is already running when this runs, so release is skipped
		// while tryCount is below the limit; dismissing here would close the dialog mid-retry.
		if(success || tryCount >= RETRY_COUNT_LIMIT) {
			release();
		}
		super.onFinally();
	}
	
	private void release() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Clearing the context leaves the finished task holding no reference to the caller's
		// activity.
		context = null;
	}

	public void execute(Context context, LoadCallback callback) {
		this.context = context;
		this.callback = callback;
		if (!isBackgroundWork()) {
			// The dialog exists only when a callback is given; onPreExecute shows it again on
			// every attempt.
			this.progressDialog = new ProgressingDialog(context);
		}
		this.tryCount = 0;
		super.execute();
	}
}
