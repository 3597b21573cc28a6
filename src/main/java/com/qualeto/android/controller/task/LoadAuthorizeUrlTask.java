/*
 * Requests an authorization URL for a social-connect app behind a progress task, then starts the
 * OAuth activity with it. Logged-in users call "tool/authapp" and go to the weibo-oauth component.
 * Other users call "reg/authapp" and go to the weibo-connect component, which also receives
 * remainInCurrentActivity. For the QQ app, the "ts" value from the response is passed along as
 * well.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

public class LoadAuthorizeUrlTask extends ProgressAsyncTask<JsonNode> {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private final MobileSocialConnectApp app;
	private boolean isLoginUser;
	/**
	 * Stays false when the two-argument constructor is used.
	 */
	private boolean remainInCurrentActivity;

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app,
			boolean remainInCurrentActivity) {
		this(context, app);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	public LoadAuthorizeUrlTask(Context context, MobileSocialConnectApp app) {
		super(context);
		this.app = app;
		// Login state is read once at construction, so both the endpoint and the target activity
		// follow the state at that time, not at run time.
		this.isLoginUser = userService.isLoggedIn();
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("app", app);
		String url = isLoginUser ? "tool/authapp" : "reg/authapp";
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {

		Bundle bundle = new Bundle();
		// Only the QQ app needs "ts"; for other apps the bundle carries just the URL and, for
		// logged-out users, the flag.
		if (app == MobileSocialConnectApp.QQ) {
			bundle.putString("ts", jacksonMapper.fromJson(result, String.class, "ts"));
		}

		String authUrl = jacksonMapper.fromJson(result, String.class, "authUrl");
		// Without an authUrl in the response, a toast is shown and no activity is started.
		if (authUrl != null) {
			bundle.putString("authUrl", authUrl);
			afterAuthorize(bundle);
		} else {
			ToastUtil.show(context, R.string.toast_reg_url_failed, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Both branches use the same request code, so the result arrives at the same place whichever
	 * component was opened.
	 */
	protected void afterAuthorize(Bundle bundle) {
		if (isLoginUser) {
			Utils.startActivityForResult((Activity) context, R.string.uri_weibo_oauth_component,
					bundle, R.id.request_code_weibo_oauth_activity);
		} else {
			bundle.putBoolean("remainInCurrentActivity", remainInCurrentActivity);
			Utils.startActivityForResult((Activity) context, R.string.uri_weibo_connect_component,
					bundle, R.id.request_code_weibo_oauth_activity);
		}
	}
}
