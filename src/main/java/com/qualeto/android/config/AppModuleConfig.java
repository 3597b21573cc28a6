/*
 * Injection module for this app. It extends the shared module with singleton providers for the
 * image download service and the authentication task, and adds an app-id header to the HTTP
 * headers that the base module builds.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ExecutorManager;
import com.qualeto.android.model.service.ImageDownloadService;

import java.util.Map;

public class AppModuleConfig extends ModuleConfig {
	public AppModuleConfig(Context context) {
		super(context);
	}

	@Provides
	@Singleton
	ImageDownloadService imageDownloadService(ExecutorManager executorManager,
											  FileHelper fileHelper,
											  DisplayMetrics displayMetrics) {
		// Passes the screen width in pixels from the injected DisplayMetrics to the service.
		return new ImageDownloadService(executorManager, fileHelper, displayMetrics.widthPixels, context);
	}

	@Provides
	@Singleton
	AuthenticateTask authenticateTask(HttpHelper httpHelper, BaseUserService userService) {
		return new AuthenticateTask(httpHelper, userService);
	}

	@Override
	public Map<String, String> getHttpExtraHeaders(Bundle metaData) {
		// Starting from the base map keeps the store channel header. The app id comes from a
		// manifest meta-data key and is null if that key is absent.
		Map<String, String> extraHeaders = super.getHttpExtraHeaders(metaData);
		extraHeaders.put("X-Auto-App-Id", metaData.getString("QUALETO_AUTO_APP_ID"));
		return extraHeaders;
	}
}
