/*
 * Base for login screens. Subclasses supply the email button handler, and the Sina Weibo and QQ
 * buttons are handled here. Each social login goes through LoginHandler, which calls doLogin at
 * once when checkAuthentication passes, and otherwise only after AuthenticateTask succeeds. Sina
 * tries single sign-on and posts its values to user/sso/signin through LoginTask, falling back to
 * a web authorize URL when cancelled. QQ always uses the authorize URL.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.LoadAuthorizeUrlTask;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.helper.SinaSSOAuthListener;
import com.qualeto.android.model.helper.SinaSSOHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.model.domain.mobile.MobileSocialConnectApp;

import java.util.Map;

/**
 * A login screen: by email, Sina Weibo (single sign-on, else the web sign-in) or QQ (web
 * sign-in). The device is authenticated first when it has no session yet.
 */
public abstract class BaseLoginActivity extends TrackedRoboActivity {
	@Inject
	protected BaseUserService userService;
	@Inject
	private AuthenticateTask authenticateTask;
	@Inject
	private ActivityService activityService;

	/**
	 * Read from the "remainInCurrentActivity" extra (false when absent) and passed to every login
	 * and authorize task.
	 */
	protected boolean remainInCurrentActivity;
	/**
	 * Created in the Sina doLogin, and onActivityResult uses it for the Sina request code, so a
	 * Sina sign-in must have started before that result arrives.
	 */
	private SinaSSOHelper sinaSSOHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		remainInCurrentActivity = getIntent().getBooleanExtra("remainInCurrentActivity", false);
	}

	public abstract void clickOnLoginBtn(View view);

	public void clickOnSinaBtn(View view) {
		new LoginHandler() {
			@Override
			protected void doLogin() {
				sinaSSOHelper = new SinaSSOHelper(BaseLoginActivity.this);
				sinaSSOHelper.authorize(new SinaSSOAuthListener() {
					@Override
					public void onComplete(Map<String, Object> values) {
						new LoginTask(BaseLoginActivity.this, remainInCurrentActivity).execute("user/sso/signin", values);
					}

					@Override
					public void onError(String error) {
						// An SSO error only shows a toast and does not fall back to the web
						// sign-in.
						ToastUtil.show(BaseLoginActivity.this, error, Toast.LENGTH_SHORT);
					}

					@Override
					public void onCancel() {
						// Cancelling single sign-on falls back to the web authorize page.
						new LoadAuthorizeUrlTask(BaseLoginActivity.this, MobileSocialConnectApp.SINA, remainInCurrentActivity).execute();
					}
				});
			}
		}.performLogin();
	}

	public void clickOnQQBtn(View view) {
		new LoginHandler() {
			@Override
			protected void doLogin() {
				new LoadAuthorizeUrlTask(BaseLoginActivity.this, MobileSocialConnectApp.QQ, remainInCurrentActivity).execute();
			}
		}.performLogin();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for the Sina request code go back to the SSO helper so it can finish the
		// authorization.
		if (requestCode == R.id.request_code_sina_main_tab_activity) {
			sinaSSOHelper.authorizeCallback(requestCode, resultCode, data);
		} else if (resultCode == RESULT_OK && (requestCode == R.id.request_code_weibo_oauth_activity
				|| requestCode == R.id.request_code_registration_activity)) {
			// The screen that signed the user in already opened the own page when it was asked for.
			activityService.processAfterLogin(this, true);
		}
	}

	/**
	 * Authenticates the device first when it has no session.
	 */
	protected abstract class LoginHandler {
		protected abstract void doLogin();

		public void performLogin() {
			// Login starts at once when checkAuthentication passes. Otherwise it starts only after
			// device authentication succeeds.
			if (userService.checkAuthentication()) {
				doLogin();
			} else {
				authenticateTask.execute(BaseLoginActivity.this, new AuthenticateTask.LoadCallback() {
					@Override
					protected void onSuccess() {
						doLogin();
					}

					// If authentication fails, nothing more happens and doLogin is not called.
					@Override
					protected void onException() {
					}
				});
			}
		}
	}
}
