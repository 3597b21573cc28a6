/*
 * Fetches the logged-in user's details from "user/detail" in the background. It stores them, with
 * the email, the current cookie and the device id, as the login user info, and on success hands
 * remainInCurrentActivity to ActivityService's after-login step.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.Collections;

import org.codehaus.jackson.JsonNode;

public class GetUserInfoTask extends QualetoAsyncTask<Void> {

	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private BaseUserService userService;
	@Inject
	private ActivityService activityService;
	
	private boolean remainInCurrentActivity;
	
	public GetUserInfoTask(Context context, boolean remainInCurrentActivity) {
		super(context);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}
	
	@Override
	public Void call() throws Exception {
		JsonNode rootNode = httpHelper.get("user/detail", Collections.emptyMap());
		// The cookie is read from HttpHelper after the request, so it is the one in use for this
		// call.
		BaseUserService.LoginUserInfo info = new BaseUserService.LoginUserInfo(jacksonMapper.fromJson(rootNode, MobileUser.class, "loginUser"), 
				jacksonMapper.fromJson(rootNode, String.class, "email"),
				httpHelper.getCookie(), userService.getDeviceId());
		userService.updateUserInfo(info);
		return null;
	}
	
	@Override
	protected void onSuccess(Void t) throws Exception {
		// Runs only after call has stored the new user info, so the after-login step sees it.
		activityService.processAfterLogin(context, remainInCurrentActivity);
	}
}
