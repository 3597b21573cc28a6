/*
 * Gives each test a new StubServer and points the app's API and static URL properties at it, then
 * stops it after the test. Subclasses fetch app objects through the RoboGuice injector with get,
 * wait on asynchronous work with waitFor, fake the network type with setWifi, swap in a
 * fixed-answer server, and sign in with login.
 */
package com.qualeto.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.stub.StubServer;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import roboguice.RoboGuice;

/**
 * Runs the app, started by its own MainApplication, against a fresh stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = new StubServer();
		System.setProperty("qualeto.api.url", server.getBaseUrl());
		System.setProperty("qualeto.static.url", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected <T> T get(Class<T> type) {
		return RoboGuice.getInjector(app).getInstance(type);
	}

	/** Idles the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 1000 rounds with a 10 millisecond sleep; each round first runs the main looper's
		// queued work so posted callbacks can change the condition.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		// One last check after the loop, so a condition met during the final sleep still passes.
		assertTrue("timed out", condition.call());
	}

	protected void setWifi(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** A server that answers every request with the given status and body, counting the hits. */
	protected com.sun.net.httpserver.HttpServer fixedServer(final int status, final String body,
			final java.util.concurrent.atomic.AtomicInteger hits) throws java.io.IOException {
		// Port 0 asks the system for a free port, which is read back for the URL.
		com.sun.net.httpserver.HttpServer fixed = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		fixed.createContext("/", new com.sun.net.httpserver.HttpHandler() {
			public void handle(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
				hits.incrementAndGet();
				exchange.sendResponseHeaders(status, body.length());
				exchange.getResponseBody().write(body.getBytes());
				exchange.close();
			}
		});
		fixed.start();
		// Overrides the stub server's address for the API only; the caller must stop the returned
		// server.
		System.setProperty("qualeto.api.url", "http://127.0.0.1:" + fixed.getAddress().getPort() + "/");
		return fixed;
	}

	/** Signs the device in as the given seed user, as the login screen would. */
	protected void login(String email, String password) throws Exception {
		BaseUserService userService = get(BaseUserService.class);
		java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
		params.put("device", userService.getDeviceId());
		com.qualeto.android.model.helper.HttpHelper http = get(com.qualeto.android.model.helper.HttpHelper.class);
		// The cookie from first is set before login so the login and detail calls run in that
		// session.
		http.setCookie(http.post("first", params).get("cookie").asText());
		// The same map is reused, so the detail request carries the device id, email and password
		// too.
		params.put("email", email);
		params.put("password", password);
		http.post("user/login", params);
		org.codehaus.jackson.JsonNode detail = http.get("user/detail", params);
		userService.updateUserInfo(new BaseUserService.LoginUserInfo(
				get(com.qualeto.model.service.JacksonMapper.class).fromJson(detail, com.qualeto.model.domain.mobile.MobileUser.class, "loginUser"),
				email, http.getCookie(), userService.getDeviceId()));
	}
}
