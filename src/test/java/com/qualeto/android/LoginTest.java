/*
 * Exercises the sign-in paths: email login, form validation, registration, QQ web sign-in, signing
 * in again after the user info is marked invalid, a missing authorize URL, the Sina SSO callback
 * rules, and a full SSO round trip through an installed Weibo app. openLogin builds a new
 * LoginActivity, fills in its fields and stores it in login for the assertions. Button handlers
 * finish through background work, so waitForStarted and waitForToast poll for the result.
 * waitForStarted consumes each started intent it returns.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.EditText;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.LoginActivity;
import com.qualeto.android.controller.activity.RegistrationActivity;
import com.qualeto.android.controller.activity.WebSignInActivity;
import com.qualeto.android.model.helper.SinaSSOAuthListener;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.sina.sso.RemoteSSO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class LoginTest extends AppTestBase {
	/**
	 * Certificate bytes in hex, given to the installed Weibo package as its signature in the full
	 * SSO test.
	 */
	private static final String WEIBO_SIGNATURE = "30820295308201fea00302010202044b4ef1bf300d06092a864886f70d010105050030818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c74643020170d3130303131343130323831355a180f32303630303130323130323831355a30818d310b300906035504061302434e3110300e060355040813074265694a696e673110300e060355040713074265694a696e67312c302a060355040a132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c7464312c302a060355040b132353696e612e436f6d20546563686e6f6c6f677920284368696e612920436f2e204c746430819f300d06092a864886f70d010101050003818d00308189028181009d367115bc206c86c237bb56c8e9033111889b5691f051b28d1aa8e42b66b7413657635b44786ea7e85d451a12a82a331fced99c48717922170b7fc9bc1040753c0d38b4cf2b22094b1df7c55705b0989441e75913a1a8bd2bc591aa729a1013c277c01c98cbec7da5ad7778b2fad62b85ac29ca28ced588638c98d6b7df5a130203010001300d06092a864886f70d0101050500038181000ad4b4c4dec800bd8fd2991adfd70676fce8ba9692ae50475f60ec468d1b758a665e961a3aedbece9fd4d7ce9295cd83f5f19dc441a065689d9820faedbb7c4a4c4635f5ba1293f6da4b72ed32fb8795f736a20c95cda776402099054fccefb4a1a558664ab8d637288feceba9508aa907fc1fe2b1ae5a0dec954ed831c0bea4";

	private LoginActivity login;

	private LoginActivity openLogin(String email, String password) {
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		return login;
	}

	/**
	 * getNextStartedActivity removes the intent from the shadow's queue, so each call returns the
	 * next started activity and never the same one twice.
	 */
	private Intent waitForStarted(final Activity activity) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	private void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	@Test
	public void emailLoginStoresUserAndOpensOwnPage() throws Exception {
		openLogin("alice@example.com", "secret1").clickOnLoginBtn(null);
		Intent next = waitForStarted(login);
		// Success opens the component named by the uri_user_component string and finishes the
		// login screen.
		assertEquals(app.getString(R.string.uri_user_component), next.getComponent().getClassName());
		BaseUserService userService = get(BaseUserService.class);
		assertTrue(userService.isLoggedIn());
		assertEquals("alice", userService.getLoginUserInfo().getUser().getName());
		assertEquals("alice@example.com", userService.getLoginUserInfo().getEmail());
		assertTrue(login.isFinishing());
	}

	@Test
	public void invalidFormToastsFirstErrorAndRefusedLoginToastsReason() throws Exception {
		// Each bad attempt toasts a single message: an empty email, then a malformed email, then a
		// password that is refused. None of them logs in, and the login screen stays open.
		openLogin("", "x").clickOnLoginBtn(null);
		waitForToast("Please enter your email");
		openLogin("alice@example", "secret1").clickOnLoginBtn(null);
		waitForToast("This email is not valid");
		openLogin("alice@example.com", "wrong1").clickOnLoginBtn(null);
		waitForToast("Wrong password");
		assertFalse(get(BaseUserService.class).isLoggedIn());
		assertFalse(login.isFinishing());
	}

	@Test
	public void registrationSignsIn() throws Exception {
		// Register starts the registration screen, and its intent is fed to a new
		// RegistrationActivity so the screen starts as it would from login.
		openLogin("", "").clickOnRegisterBtn(null);
		Intent intent = waitForStarted(login);
		RegistrationActivity registration = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		((EditText) registration.findViewById(R.id.email)).setText("new@example.com");
		((EditText) registration.findViewById(R.id.password)).setText("secret9");
		((EditText) registration.findViewById(R.id.screen_name)).setText("Newcomer");
		registration.clickOnRegister(null);
		// Any started activity counts as done here; the stored screen name shows the new account
		// is signed in.
		waitForStarted(registration);
		assertEquals("Newcomer", get(BaseUserService.class).getLoginUserInfo().getUser().getScreenName());
		assertTrue(registration.isFinishing());
	}

	@Test
	public void qqWebSignInConnectsTheAccount() throws Exception {
		openLogin("", "").clickOnQQBtn(null);
		Intent web = waitForStarted(login);
		// The sign-in URL is the API base plus social/signin?app=QQ, and ts must be all digits.
		assertEquals(server.getBaseUrl() + "social/signin?app=QQ", web.getStringExtra("authUrl"));
		assertTrue(web.getStringExtra("ts").matches("\\d+"));
		WebSignInActivity signIn = Robolectric.buildActivity(WebSignInActivity.class, web).setup().get();
		// The web view is the first child of the content frame.
		ShadowWebView webView = shadowOf((android.webkit.WebView) ((android.view.ViewGroup) signIn.findViewById(android.R.id.content)).getChildAt(0));
		assertEquals(web.getStringExtra("authUrl"), webView.getLastLoadedUrl());
		// Passing the callback URL with a code to the web view client plays the provider's
		// redirect, and sign-in completes for the account the server ties to that code.
		webView.getWebViewClient().shouldOverrideUrlLoading(null, server.getBaseUrl() + "social/callback?app=QQ&code=2001");
		waitForStarted(signIn);
		assertEquals("bob", get(BaseUserService.class).getLoginUserInfo().getUser().getName());
	}

	@Test
	public void expiredSessionSignsInAgainThroughQQ() throws Exception {
		login("alice@example.com", "secret1");
		BaseUserService userService = get(BaseUserService.class);
		userService.markUserInfoInvalid();
		openLogin("", "").clickOnQQBtn(null);
		Intent web = waitForStarted(login);
		// After markUserInfoInvalid the user counts as logged out, and the QQ button still starts
		// web sign-in with the same URL.
		assertFalse(userService.isLoggedIn());
		assertEquals(server.getBaseUrl() + "social/signin?app=QQ", web.getStringExtra("authUrl"));
	}

	@Test
	public void authorizeUrlMissingToasts() throws Exception {
		login("alice@example.com", "secret1");
		server.stop();
		// Every request to this server gets an empty JSON object, so no authorize URL arrives: the
		// button toasts and starts nothing.
		com.sun.net.httpserver.HttpServer fixed = fixedServer(200, "{}", new AtomicInteger());
		try {
			openLogin("", "").clickOnQQBtn(null);
			waitForToast(app.getString(R.string.toast_reg_url_failed));
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			fixed.stop(0);
		}
	}

	/**
	 * Each listener call is recorded as a string, in order, for the assertions.
	 */
	private final List<String> heard = new ArrayList<String>();

	private SinaSSOAuthListener listener() {
		return new SinaSSOAuthListener() {
			public void onComplete(Map<String, Object> values) {
				heard.add("complete " + values.get("accessToken") + " " + values.get("expire"));
			}

			public void onError(String error) {
				heard.add("error " + error);
			}

			public void onCancel() {
				heard.add("cancel");
			}
		};
	}

	@Test
	public void ssoCallbackRules() {
		// Making the remote SSO action unbindable means authorize finds no Weibo app and reports
		// cancel before returning.
		shadowOf(app).declareActionUnbindable("com.sina.weibo.remotessoservice");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SinaSSOHelper helper = new SinaSSOHelper(activity);
		helper.authorize(listener());
		assertEquals("cancel", heard.remove(0));
		long before = System.currentTimeMillis();
		// expires_in is in seconds, so the reported expiry is the current time plus 3600000 ms,
		// bounded by the clock readings taken before and after the call.
		helper.authorizeCallback(0, Activity.RESULT_OK, new Intent().putExtra("access_token", "t").putExtra("expires_in", "3600"));
		String[] complete = heard.remove(0).split(" ");
		assertEquals("t", complete[1]);
		assertTrue(Long.parseLong(complete[2]) >= before + 3600000L && Long.parseLong(complete[2]) <= System.currentTimeMillis() + 3600000L);
		// A missing expires_in and an expires_in of 0 both report an expiry of 0.
		helper.authorizeCallback(0, Activity.RESULT_OK, new Intent().putExtra("access_token", "u"));
		helper.authorizeCallback(0, Activity.RESULT_OK, new Intent().putExtra("access_token", "v").putExtra("expires_in", "0"));
		assertEquals("[complete u 0, complete v 0]", heard.toString());
		heard.clear();
		// An error of access_denied reports cancel. error_type and error_description are joined as
		// type:description. A cancelled result reports cancel when it has no intent, and reports
		// the error when the intent carries an error extra.
		helper.authorizeCallback(0, Activity.RESULT_OK, new Intent().putExtra("error", "access_denied"));
		helper.authorizeCallback(0, Activity.RESULT_OK, new Intent().putExtra("error_type", "x").putExtra("error_description", "y"));
		helper.authorizeCallback(0, Activity.RESULT_CANCELED, null);
		helper.authorizeCallback(0, Activity.RESULT_CANCELED, new Intent().putExtra("error", "z"));
		assertEquals("[cancel, error x:y, cancel, error z]", heard.toString());
	}

	@Test
	public void fullSsoSignInThroughTheWeiboApp() throws Exception {
		// The Weibo app is a host program: Robolectric's package manager and a bound service stand in.
		PackageInfo weibo = new PackageInfo();
		// The package carries the signature and an SSO activity, and the remote SSO action is
		// bound to a stub that names that activity, so the helper can find it and launch it for a
		// result.
		weibo.packageName = "com.sina.weibo";
		weibo.signatures = new Signature[] { new Signature(WEIBO_SIGNATURE) };
		ActivityInfo ssoActivity = new ActivityInfo();
		ssoActivity.packageName = weibo.packageName;
		ssoActivity.name = "com.sina.weibo.SSOActivity";
		weibo.activities = new ActivityInfo[] { ssoActivity };
		shadowOf(app.getPackageManager()).installPackage(weibo);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.sina.weibo.remotessoservice").setPackage(weibo.packageName),
				new ComponentName(weibo.packageName, "com.sina.weibo.RemoteSSOService"), new RemoteSSO.Stub() {
					public String getPackageName() {
						return "com.sina.weibo";
					}

					public String getActivityName() {
						return "com.sina.weibo.SSOActivity";
					}
				});
		// As on a device, unbinding tells the connection nothing.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		openLogin("", "").clickOnSinaBtn(null);
		final ShadowActivity shadow = shadowOf(login);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Peeking leaves the intent queued so getNextStartedActivityForResult can take it
				// below.
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		ShadowActivity.IntentForResult sso = shadow.getNextStartedActivityForResult();
		assertEquals("com.sina.weibo.SSOActivity", sso.intent.getComponent().getClassName());
		// Returning a token as the SSO activity's result drives the helper's callback. The wait
		// ends once the user service reports a login for the account the server links to that
		// token.
		shadow.receiveResult(sso.intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "tok-1001").putExtra("expires_in", "3600"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return get(BaseUserService.class).isLoggedIn();
			}
		});
		assertEquals("alice", get(BaseUserService.class).getLoginUserInfo().getUser().getName());
	}
}
