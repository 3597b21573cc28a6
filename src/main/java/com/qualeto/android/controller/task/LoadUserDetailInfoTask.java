/*
 * Loads a user's details for the screen name given to execute. call reads the file under
 * user/detail for that name and goes to the server only when forceUpdate is set or the read info
 * has no user, rewriting the file after a fetch. The result goes to the optional LoadCallback
 * together with the execute context; an authentication failure marks the user info invalid. An
 * optional progress dialog is shown before the work and dismissed in onFinally.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

/**
 * Loads a user's details, kept in a file per screen name and fetched from the server when missing
 * or forced.
 */
public class LoadUserDetailInfoTask extends SafeAsyncTask<UserDetailInfo> {
	private static final Logger logger = new Logger(LoadUserDetailInfoTask.class);

	/**
	 * These helpers are passed to the constructor, not injected.
	 */
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private BaseUserService userService;

	private Context context;
	private String screenName;
	private boolean forceUpdate;
	private LoadCallback callback;
	private ProgressingDialog progressDialog;

	public abstract static class LoadCallback {
		protected abstract void onSuccess(Context context, UserDetailInfo userDetailInfo);
	}

	public LoadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, BaseUserService userService) {
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.userService = userService;
	}

	@Override
	protected void onPreExecute() throws Exception {
		if (progressDialog != null) {
			progressDialog.show();
		}
	}

	@Override
	public UserDetailInfo call() throws Exception {
		String filename = Utils.filePath("user/detail", screenName);
		UserDetailInfo info = fileHelper.read(filename, UserDetailInfo.class);
		// With forceUpdate false and a user already in the file, no request is made.
		if (forceUpdate || info.getUser() == null) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("s", screenName);
			// The server response is parsed whole as a UserDetailInfo and takes the place of the
			// one read from the file.
			info = jacksonMapper.fromJson(httpHelper.getAsString("user/detail/get", httpParams), UserDetailInfo.class);
			fileHelper.write(info, filename);
		}
		return info;
	}

	@Override
	protected void onSuccess(UserDetailInfo info) throws Exception {
		if (callback != null) {
			callback.onSuccess(context, info);
		}
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.AuthenticationException) {
			// Only an authentication failure marks the user info invalid, but every failure is
			// logged with the screen name.
			userService.markUserInfoInvalid();
		}
		logger.e("Fail to load the details of " + screenName, e);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Cleared after dismissal so the same dialog is not dismissed a second time.
			progressDialog = null;
		}
	}

	/**
	 * With showProgress a progress dialog stays up while the details load.
	 */
	public void execute(Context context, String screenName, boolean forceUpdate, LoadCallback callback, boolean showProgress) {
		// All fields are set before execute because call and the callbacks read them.
		this.context = context;
		this.screenName = screenName;
		this.forceUpdate = forceUpdate;
		this.callback = callback;
		// Created here, on the caller's thread, from the given context.
		this.progressDialog = showProgress ? new ProgressingDialog(context) : null;
		execute();
	}
}
