/*
 * Brings the app's session state up to date in one call: check first has the user service restore
 * authentication, ignoring its result. Then, only when the HTTP helper has no extra headers yet,
 * it builds them from the application's manifest meta-data through the module config.
 */
package com.qualeto.android.model.service;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.inject.Inject;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.Map;

public class AppStateService {
	
	/**
	 * Both fields are injected after construction, so check must only run once injection has
	 * filled them.
	 */
	@Inject
	private BaseUserService userService;
	@Inject
	private HttpHelper httpHelper;
	
	private AbstractMainApplication application;
	
	public AppStateService(AbstractMainApplication application) {
		this.application = application;
	}
	
	public void check() {
		userService.checkAuthentication();
		
		Map<String, String> extraHeaders = httpHelper.getExtraHeaders();
		if (extraHeaders == null || extraHeaders.isEmpty()) {
			try {
				// A NameNotFoundException for the app's own package is rethrown unchecked, which
				// aborts check.
				ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
				httpHelper.setExtraHeaders(application.moduleConfig().getHttpExtraHeaders(info.metaData));
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
