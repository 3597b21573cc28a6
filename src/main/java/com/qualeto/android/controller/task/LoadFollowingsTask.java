/*
 * Fetches FOLLOWINGS from user/relation/get in the background, writes them to the named cache file
 * and hands them to onData. When the request fails with an IOException, it reads the cache file
 * instead, or falls back to an empty list if that file does not exist.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.os.Handler;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.RoboAsyncTask;

/**
 * Loads the login user's followings and keeps them in a file; when the request fails, the kept
 * list is handed on instead.
 */
public class LoadFollowingsTask extends RoboAsyncTask<List<MobileUserInfo>> {
	private static final Logger logger = new Logger(LoadFollowingsTask.class);

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	/**
	 * The JSON type that both the response and the cache file are mapped into.
	 */
	private TypeReference<List<MobileUserInfo>> type;
	private String cacheName;
	private boolean isPrivate;

	public LoadFollowingsTask(Context context, TypeReference<List<MobileUserInfo>> type, Handler handler, String cacheName, boolean isPrivate) {
		super(context, handler);
		this.type = type;
		this.cacheName = cacheName;
		this.isPrivate = isPrivate;
	}

	@Override
	public List<MobileUserInfo> call() throws Exception {
		try {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("type", "FOLLOWINGS");
			// The list is read from the response's userInfos field.
			List<MobileUserInfo> followings = jacksonMapper.fromJson(httpHelper.get("user/relation/get", httpParams), type, "userInfos");
			// Written only after a successful parse, so a failed request leaves the earlier cache
			// in place.
			fileHelper.write(followings, cacheName, isPrivate);
			return followings;
		} catch (IOException e) {
			logger.w("Fail to load followings, the kept list is used", e);
			try {
				// The cache holds the bare list, so it is parsed without a field name.
				return jacksonMapper.fromJson(fileHelper.readAsString(cacheName, isPrivate), type);
			} catch (FileNotFoundException none) {
				// When there is no cache file yet, the result is an empty list instead of an
				// error.
				return new ArrayList<MobileUserInfo>();
			}
		}
	}

	@Override
	protected void onSuccess(List<MobileUserInfo> followings) throws Exception {
		onData(followings);
	}

	/**
	 * Empty hook that subclasses override to use the followings.
	 */
	protected void onData(List<MobileUserInfo> followings) {
	}
}
