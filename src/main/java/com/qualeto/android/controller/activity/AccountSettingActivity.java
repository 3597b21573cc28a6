/*
 * Lets the logged-in user change the screen name, clear the cache and log out. onCreate fills the
 * name box from the stored login user. Saving validates the name locally, then posts it to the
 * server on a background task. The returned user is stored unless the reply carries an "error"
 * field, and the screen then closes with RESULT_OK. Logging out calls logoutAndClean and returns
 * to MainActivity.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.ClearCacheTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ValidatorHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * The login user's settings: the screen name, clearing the cache, logging out.
 */
public class AccountSettingActivity extends TrackedRoboActivity {
	@Inject
	private BaseUserService userService;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private TopBar topBar;

	private EditText screenName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setting);
		topBar.setTitle(getString(R.string.account_settings));
		screenName = (EditText) findViewById(R.id.screen_name);
		// Needs a logged-in user, since the name is read through getLoginUserInfo().getUser().
		screenName.setText(userService.getLoginUserInfo().getUser().getScreenName());
	}

	public void clickOnSaveScreenName(View view) {
		ValidatorHelper validatorHelper = new ValidatorHelper().validate(ValidatorHelper.SCREEN_NAME_VALIDATOR, screenName.getText().toString());
		if (validatorHelper.hasError()) {
			ToastUtil.show(this, validatorHelper.getFirstError(), Toast.LENGTH_SHORT);
			// A name that fails validation sends no request, and only the first error is shown.
			return;
		}
		new QualetoAsyncTask<JsonNode>(this) {
			@Override
			public JsonNode call() throws Exception {
				Map<String, Object> httpParams = new HashMap<String, Object>();
				httpParams.put("screenName", screenName.getText().toString().trim());
				JsonNode result = httpHelper.post("user/screenname/update", httpParams);
				// The server reports failure as an "error" field in the reply, not as an
				// exception, so the local user is replaced only when that field is absent. The new
				// user is parsed from the reply's "user" field.
				if (!result.has("error")) {
					userService.updateUser(jacksonMapper.fromJson(result, MobileUser.class, "user"));
				}
				return result;
			}

			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				// onSuccess runs with the same reply that call returned, so it repeats the "error"
				// check to choose between a toast and closing the screen.
				if (result.has("error")) {
					ToastUtil.show(context, result.get("error").asText(), Toast.LENGTH_SHORT);
				} else {
					setResult(RESULT_OK);
					finish();
				}
			}
		}.execute();
	}

	public void clickOnClearCache(View view) {
		new ClearCacheTask(this) {
			@Override
			protected void onSuccess(Void t) throws Exception {
				ToastUtil.show(AccountSettingActivity.this, R.string.cache_cleared, Toast.LENGTH_SHORT);
			}
		}.execute();
	}

	public void clickOnLogout(View view) {
		userService.logoutAndClean();
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward
		// and every activity above it is closed, this one included.
		startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
