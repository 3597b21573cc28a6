/*
 * Signs a new user up with email, password and screen name; the email box is prefilled from the
 * "email" extra. The three fields are validated in one chain and only the first error is shown.
 * Otherwise the trimmed email, the trimmed screen name and the untrimmed password go to
 * user/register through LoginTask. startFrom opens the screen for a result under the registration
 * request code, which BaseLoginActivity handles.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_EB7rWPsc.R;
import com.qualeto.android.controller.task.LoginTask;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.activity_registration)
public class RegistrationActivity extends TrackedRoboActivity {
	@InjectView(R.id.email)
	private EditText emailField;
	@InjectView(R.id.password)
	private EditText passwordField;
	@InjectView(R.id.screen_name)
	private EditText screenNameField;
	@Inject
	private TopBar topBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		topBar.setTitle(getString(R.string.register));
		emailField.setText(getIntent().getStringExtra("email"));
	}

	public void clickOnRegister(View view) {
		String email = emailField.getText().toString();
		String password = passwordField.getText().toString();
		String screenName = screenNameField.getText().toString();
		// All three checks run on the untrimmed text, and getFirstError reports the earliest
		// failure in chain order.
		ValidatorHelper validatorHelper = new ValidatorHelper().validate(ValidatorHelper.EMAIL_VALIDATOR, email)
				.validate(ValidatorHelper.PASSWORD_VALIDATOR, password)
				.validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName);
		if (validatorHelper.hasError()) {
			ToastUtil.show(this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
		} else {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			httpParams.put("email", email.trim());
			// The password is sent untrimmed, so leading or trailing spaces count as part of it.
			httpParams.put("password", password);
			httpParams.put("screenName", screenName.trim());
			new LoginTask(this, getIntent().getBooleanExtra("remainInCurrentActivity", false)).execute("user/register", httpParams);
		}
	}

	public static void startFrom(Activity activity, boolean remainInCurrentActivity, String email) {
		Intent intent = new Intent(activity, RegistrationActivity.class);
		intent.putExtra("remainInCurrentActivity", remainInCurrentActivity);
		intent.putExtra("email", email);
		// Started for a result so that BaseLoginActivity.onActivityResult can finish the login on
		// RESULT_OK.
		activity.startActivityForResult(intent, R.id.request_code_registration_activity);
	}
}
