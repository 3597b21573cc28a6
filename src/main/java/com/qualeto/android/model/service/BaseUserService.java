/*
 * Holds the app's single user session. updateUserInfo puts the cookie and user info into memory
 * and the app_user_info file, and points the private cache path at the user name or the
 * identifier. checkAuthentication restores that state from the file when memory has no cookie, and
 * logoutAndClean wipes it. An in-memory invalid flag makes checkAuthentication, isLoggedIn and
 * getLoginUserInfo report no user until the next updateUserInfo or logout. getDeviceId separately
 * keeps a device id on external storage.
 */
package com.qualeto.android.model.service;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.UUID;

@Singleton
public class BaseUserService {
	private static final Logger logger = new Logger(BaseUserService.class);
	
	public static final String APP_USER_INFO_FILENAME = "app_user_info";
	private static final String DEVICE_ID_FILENAME = "libs/com.qualeto.android.deviceId.db";
	
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private PreferencesHelper prefHelper;
	private NetworkHelper networkHelper;
	private JacksonMapper jacksonMapper;
	
	/**
	 * Set only for a login that carries a MobileUser; a plain app user leaves it null.
	 */
	private LoginUserInfo cachedLoginUserInfo;
	private boolean userInfoInvalid;
	
	@Inject
	public BaseUserService(HttpHelper httpHelper, FileHelper fileHelper, PreferencesHelper prefHelper, NetworkHelper networkHelper, JacksonMapper jacksonMapper) {
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.prefHelper = prefHelper;
		this.networkHelper = networkHelper;
		this.jacksonMapper = jacksonMapper;
	}
	
	/**
	 * After the flag and cached user are reset and the cookie is removed from memory, a later
	 * checkAuthentication has to fall back to the file.
	 */
	public void logoutAndClean() {
		cachedLoginUserInfo = null;
		userInfoInvalid = false;
		
		prefHelper.removeAll();
		
		httpHelper.setCookie(null);
		fileHelper.setPrivateCachePath(null);
		
		fileHelper.delete(APP_USER_INFO_FILENAME, false);
	}

	public void markUserInfoInvalid() {
		userInfoInvalid = true;
	}
	
	public boolean isUserInfoInvalid() {
		return userInfoInvalid;
	}
	
	/**
	 * Clears the invalid flag first, so a fresh update makes the session count again.
	 */
	public void updateUserInfo(AppUserInfo appUserInfo) throws IOException {
		userInfoInvalid = false;
		httpHelper.setCookie(appUserInfo.getCookie());
		
		// A LoginUserInfo without a user is handled like a plain app user: the cache path is keyed
		// by identifier and no login is cached.
		if (appUserInfo instanceof LoginUserInfo && ((LoginUserInfo) appUserInfo).getUser() != null) { // 登录用户
			LoginUserInfo loginUserInfo = (LoginUserInfo) appUserInfo;
			fileHelper.setPrivateCachePath(loginUserInfo.getUser().getName());
			cachedLoginUserInfo = loginUserInfo;
		} else {
			fileHelper.setPrivateCachePath(appUserInfo.getIdentifier());
			cachedLoginUserInfo = null;
		}
		
		// Written last: if this throws, the cookie, cache path and cached user in memory have
		// already changed.
		fileHelper.write(jacksonMapper.toJson(appUserInfo), APP_USER_INFO_FILENAME, false);
	}
	
	/**
	 * Returns false when the session is marked invalid, and true when a cookie is already in
	 * memory. Otherwise it loads the saved info; if that has a cookie, it restores the cookie, the
	 * cache path and, for a user, the cached login, then returns true.
	 */
	public boolean checkAuthentication() {
		
		if (isUserInfoInvalid()) { // 内存标记app级用户无效
			return false;
		}
		
		final String cookie = httpHelper.getCookie();
		if (cookie != null) { // 内存存在cookie
			return true;
		}
		
		// 以上条件均不存在，则从文件加载存在cookie的用户信息
		LoginUserInfo loginUserInfo;
		try {
			// The file may hold either kind of info written by updateUserInfo; a null user below
			// selects the identifier as cache path.
			loginUserInfo = fileHelper.read(APP_USER_INFO_FILENAME, LoginUserInfo.class, false);
		} catch (JacksonMapper.JacksonException e) {
			logger.d(e);
			throw new RuntimeException(e);
		}
		if (loginUserInfo.getCookie() != null) {
			httpHelper.setCookie(loginUserInfo.getCookie());
			MobileUser user = loginUserInfo.getUser();
			if (user != null) {
				fileHelper.setPrivateCachePath(user.getName());
				cachedLoginUserInfo = loginUserInfo;
			} else {
				fileHelper.setPrivateCachePath(loginUserInfo.getIdentifier());
			}
			return true;
		}
		
		return false;
	}

	/**
	 * Requires a logged-in user, since getLoginUserInfo returns null when none is cached or the
	 * flag is set; updateUserInfo then clears the flag and rewrites the file.
	 */
	public void updateUser(MobileUser user) throws IOException {
		LoginUserInfo userInfo = getLoginUserInfo();
		userInfo.setUser(user);
		updateUserInfo(userInfo);
	}
	
	public boolean isLoggedIn() {
		return !isUserInfoInvalid() && cachedLoginUserInfo != null;
	}
	
	public LoginUserInfo getLoginUserInfo() {
		return isUserInfoInvalid() ? null : cachedLoginUserInfo;
	}
	
	/**
	 * Reads straight from the file, ignoring memory and the invalid flag; saved info without a
	 * cookie yields null.
	 */
	public AppUserInfo getAppUserInfo() {
		try {
			AppUserInfo userInfo = fileHelper.read(APP_USER_INFO_FILENAME, AppUserInfo.class, false);
			
			if (userInfo.getCookie() == null) { // APP用户从来没有被成功鉴权过
				return null;
			}
			
			return userInfo;
		} catch (JacksonMapper.JacksonException e) {
			logger.d(e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Tries the id saved on external storage, then the MD5 hex of the MAC address, then a random
	 * UUID, prefixed with "#" when external storage is unavailable. A newly made id is saved back;
	 * a failed save is only logged, so the next call may produce a different id.
	 */
	public String getDeviceId() {
		String deviceId = null;
		try {
			// A read error is ignored and treated like having no saved id.
			deviceId = fileHelper.readFromExternalStorage(DEVICE_ID_FILENAME);
		} catch (IOException e) {
		}
		
		if (deviceId == null) {
			deviceId = Utils.getMD5Hex(networkHelper.getMacAddress());
			if (deviceId == null) { // 无法由MAC地址得到ID时，用随机产生的ID进行标记
				deviceId = UUID.randomUUID().toString();
				if (!fileHelper.isExtStorageAvailable()) { // 外置存储不可用，以“#”作为前缀进行标记
					deviceId = "#" + deviceId; 
				}
			}
			
			// 写入外置存储
			try {
				fileHelper.writeToExternalStorage(deviceId, DEVICE_ID_FILENAME);
			} catch (IOException e) { // 出错不影响结果
				logger.e("Fail to save deviceId: " + deviceId, e);
			}
		}
		
		return deviceId;
	}
	
	/**
	 * The saved session of an app user: its cookie, plus the identifier used as the private cache
	 * path when no MobileUser is logged in.
	 */
	public static class AppUserInfo {
		private String cookie;
		private String identifier;
		
		AppUserInfo() {}
		
		public AppUserInfo(String cookie, String identifier) {
			this.cookie = cookie;
			this.identifier = identifier;
		}
		
		String getCookie() {
			return cookie;
		}
		
		public void setCookie(String cookie) {
			this.cookie = cookie;
		}

		public String getIdentifier() {
			return identifier;
		}
	}
	
	public static final class LoginUserInfo extends AppUserInfo {
		private MobileUser user;
		/**
		 * 如果为null，表示外部用户
		 */
		private String email;

		LoginUserInfo() {}
		
		public LoginUserInfo(MobileUser user, String email, String cookie, String identifier) {
			super(cookie, identifier);
			this.user = user;
			this.email = email;
		}

		public MobileUser getUser() {
			return user;
		}
		
		public void setUser(MobileUser user) {
			this.user = user;
		}
		
		public String getEmail() {
			return email;
		}
		
		public boolean isForeignUser() {
			return email == null;
		}
	}
}
