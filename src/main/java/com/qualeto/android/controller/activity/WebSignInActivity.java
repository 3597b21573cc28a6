/*
 * Hosts a WebView on the given auth URL and catches the redirect to the server's social callback.
 * Sign-in then finishes in the app with the callback's app and code plus the intent's ts, through
 * either LoginTask or a link post.
 */
package com.qualeto.android.controller.activity;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;

import java.util.HashMap;
import java.util.Map;

/**
 * The web sign-in of a social app ("authUrl"). When the page reaches the server's callback, a
 * logged-out user is signed in with that account (connect); a logged-in user's account is linked
 * (oauth) and the screen ends with RESULT_OK.
 */
public class WebSignInActivity extends TrackedRoboActivity {
	@Inject
	private BaseUserService userService;
	@Inject
	private HttpHelper httpHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL loads in the WebView as usual because false is returned. URLs
				// under the base URL's social/callback path are taken over and not loaded in the
				// WebView.
				if (!url.startsWith(HttpHelper.getBaseUrl() + "social/callback")) {
					return false;
				}
				finishSignIn(Uri.parse(url));
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("authUrl"));
	}

	private void finishSignIn(Uri callback) {
		// Final so the anonymous task below can read the map.
		final Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("app", callback.getQueryParameter("app"));
		httpParams.put("code", callback.getQueryParameter("code"));
		// ts comes from the intent that started the screen, not from the callback URL.
		httpParams.put("ts", getIntent().getStringExtra("ts"));
		if (!userService.isLoggedIn()) {
			// LoginTask posts to social/connect instead of its default user/login.
			// remainInCurrentActivity is false when the extra is absent.
			new LoginTask(this, getIntent().getBooleanExtra("remainInCurrentActivity", false)).execute("social/connect", httpParams);
		} else {
			new QualetoAsyncTask<Void>(this) {
				@Override
				public Void call() throws Exception {
					httpHelper.post("social/link", httpParams);
					return null;
				}

				@Override
				protected void onSuccess(Void t) throws Exception {
					// Reached only after the link post has succeeded, so the caller sees RESULT_OK
					// only in that case.
					setResult(RESULT_OK);
					finish();
				}
			}.execute();
		}
	}
}
