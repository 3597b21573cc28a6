/*
 * Checks the application's groundwork: request headers taken from the manifest, device
 * authentication with its retry and offline paths, login surviving fresh helper instances,
 * preloading of uncached articles on Wi-Fi, crash report fields, cache clearing, and parsing of
 * ProcessItem map keys. The authentication tests share the outcome array with the callbacks that
 * callback builds. They poll its slots because AuthenticateTask reports back asynchronously.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.qualeto.android.config.ErrorSender;
import com.qualeto.android.config.MainApplication;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.ClearCacheTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FoundationTest extends AppTestBase {

	@Test
	public void appStartsWithManifestHeaders() {
		assertTrue(app instanceof MainApplication);
		Map<String, String> headers = get(HttpHelper.class).getExtraHeaders();
		assertEquals("qualeto", headers.get("X-App-Store"));
		assertEquals("qualeto-android", headers.get("X-Auto-App-Id"));
	}

	/**
	 * Slot zero records success and slot one records an exception. Each test gets a new instance,
	 * and a test that runs the task twice resets the slot by hand.
	 */
	private final boolean[] outcome = new boolean[2];

	private AuthenticateTask.LoadCallback callback() {
		return new AuthenticateTask.LoadCallback() {
			@Override
			protected void onSuccess() {
				outcome[0] = true;
			}

			@Override
			protected void onException() {
				outcome[1] = true;
			}
		};
	}

	@Test
	public void authenticateStoresDeviceCookie() throws Exception {
		BaseUserService userService = get(BaseUserService.class);
		assertFalse(userService.checkAuthentication());
		get(AuthenticateTask.class).execute(app, callback());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return outcome[0];
			}
		});
		// A successful run leaves a cookie starting with qs= and stores the device id as the app
		// user's identifier.
		assertTrue(get(HttpHelper.class).getCookie().startsWith("qs="));
		assertEquals(userService.getDeviceId(), userService.getAppUserInfo().getIdentifier());
		assertTrue(userService.checkAuthentication());
	}

	@Test
	public void authenticateGivesUpAfterThreeFailuresOrNoNetwork() throws Exception {
		final AtomicInteger hits = new AtomicInteger();
		// The test server answers with status 500 and counts the requests it receives in hits.
		HttpServer failing = fixedServer(500, "", hits);
		try {
			get(AuthenticateTask.class).execute(app, callback());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return outcome[1];
				}
			});
			// Three hits mean the task tried three times before reporting the exception, and the
			// success callback never ran.
			assertEquals(3, hits.get());
			assertFalse(outcome[0]);
			assertEquals(app.getString(com.qualeto.android.commons.R.string.toast_fail_authenticate), ShadowToast.getTextOfLatestToast());

			// Clearing slot one lets the next wait detect the second failure. With no active
			// network the server is not contacted again, so hits stays at three.
			outcome[1] = false;
			org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) app.getSystemService(android.app.Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			get(AuthenticateTask.class).execute(app, callback());
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return outcome[1];
				}
			});
			assertEquals(3, hits.get());
			assertEquals(app.getString(com.qualeto.android.commons.R.string.network_unavailable), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopping in finally frees the server even when an assertion fails.
			failing.stop(0);
		}
	}

	@Test
	public void loginSurvivesRestartAndDeviceIdIsStable() throws Exception {
		BaseUserService userService = get(BaseUserService.class);
		String deviceId = userService.getDeviceId();
		// Repeated calls must return the same device id.
		assertEquals(deviceId, userService.getDeviceId());
		MobileUser user = get(JacksonMapper.class).fromJson("{\"name\":\"alice\",\"screenName\":\"Alice\"}", MobileUser.class);
		userService.updateUserInfo(new BaseUserService.LoginUserInfo(user, "alice@example.com", "qs=abc", deviceId));

		// New helper and service instances are built over the shared preferences, and they must
		// recover the cookie and user that updateUserInfo stored.
		HttpHelper freshHttp = new HttpHelper(get(JacksonMapper.class), get(NetworkHelper.class));
		FileHelper freshFiles = new FileHelper(app, get(JacksonMapper.class));
		BaseUserService restarted = new BaseUserService(freshHttp, freshFiles, get(PreferencesHelper.class),
				get(NetworkHelper.class), get(JacksonMapper.class));
		assertTrue(restarted.checkAuthentication());
		assertEquals("qs=abc", freshHttp.getCookie());
		assertEquals("Alice", restarted.getLoginUserInfo().getUser().getScreenName());
		assertTrue(restarted.isLoggedIn());
	}

	@Test
	public void preloadFetchesOnlyUncachedArticlesOnWifi() throws Exception {
		login("alice@example.com", "secret1");
		final FileHelper files = get(FileHelper.class);
		// Writing articles/i1 first marks it as cached, and its text must survive the preload
		// unchanged.
		files.write("cached", Utils.filePath("articles", "i1"), false);
		ArticleBatchDownloadService service = get(ArticleBatchDownloadService.class);
		// This preload runs before Wi-Fi is on and must fetch nothing, as the final assertion on
		// i3 checks.
		service.preload(Arrays.asList("i3"));
		setWifi(true);
		// On Wi-Fi only the uncached i2 is fetched. The wait ends once both its article file and
		// its image id file exist.
		service.preload(Arrays.asList("i1", "i2"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return files.exists("articles/i2") && files.exists("article_image_ids/i2");
			}
		});
		assertEquals("cached", files.readAsString("articles/i1"));
		// The stored article text carries a w= parameter equal to the screen width in pixels.
		assertTrue(files.readAsString("articles/i2").contains("w=" + app.getResources().getDisplayMetrics().widthPixels));
		assertFalse(files.exists("articles/i3"));
	}

	@Test
	public void errorSenderPostsItsFields() throws Exception {
		CrashReportData report = new CrashReportData();
		report.put(ReportField.STACK_TRACE, "java.lang.IllegalStateException: boom");
		report.put(ReportField.APP_VERSION_NAME, "1.0");
		report.put(ReportField.BRAND, "robolectric");
		// Each report field reaches the crash endpoint under a lowercase key alongside app_name.
		// With nobody logged in, mobile_user_id is absent.
		new ErrorSender(app).send(report);
		Map<String, String> sent = server.getCrashReports().get(0);
		assertEquals("Qualeto Reader", sent.get("app_name"));
		assertEquals("java.lang.IllegalStateException: boom", sent.get("stack_trace"));
		assertEquals("1.0", sent.get("app_version_name"));
		assertEquals("robolectric", sent.get("brand"));
		assertNull(sent.get("mobile_user_id"));
	}

	@Test
	public void clearCacheKeepsUserInfoAndListedNames() throws Exception {
		FileHelper files = get(FileHelper.class);
		files.write("{}", "app_user_info", false);
		files.write("[]", "alice/all_followings_info", false);
		files.write("x", "articles/i1", false);
		files.write("y", "alice/user/updates/alice", false);
		// An empty anonymous subclass is enough to create the task and run call directly on the
		// test thread.
		new ClearCacheTask(app) {
		}.call();
		File root = Utils.getStorageDirectory(app);
		// The user info file and the followings file are kept, while other cached files are
		// deleted.
		assertTrue(new File(root, "app_user_info").exists());
		assertTrue(new File(root, "alice/all_followings_info").exists());
		assertFalse(new File(root, "articles/i1").exists());
		assertFalse(new File(root, "alice/user/updates/alice").exists());
	}

	@Test
	public void processItemKeysAreParsed() {
		// A key such as X[a=5,b=abc] parses to channel id 5 and item id abc, and a=null gives a
		// null channel id. LinkedHashMap keeps the keys in the order written.
		Map<ProcessItem, Integer> map = get(JacksonMapper.class).fromJson("{\"X[a=5,b=abc]\":1,\"Y[a=null,b=q]\":2}",
				new TypeReference<java.util.LinkedHashMap<ProcessItem, Integer>>() {
				});
		Iterator<ProcessItem> keys = map.keySet().iterator();
		ProcessItem first = keys.next();
		assertEquals("5", first.getChannelId());
		assertEquals("abc", first.getItemId());
		ProcessItem second = keys.next();
		assertNull(second.getChannelId());
		assertEquals("q", second.getItemId());
		// Lookup by a parsed key must find its value, so ProcessItem's equals and hashCode have to
		// agree.
		assertNotNull(map.get(first));
	}
}
