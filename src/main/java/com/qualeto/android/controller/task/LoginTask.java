/*
 * Posts httpParams to path as a progress task. A reply with an error field has its text shown in a
 * toast; any other reply starts GetUserInfoTask to load the signed-in user. The email overload
 * fills the default user/login parameters, while the path overload replaces both the path and the
 * map.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

/**
 * Posts a form that signs a user in (login, registration, a social token). The server answers
 * with the session cookie, or with the reason it refused.
 */
public class LoginTask extends ProgressAsyncTask<JsonNode> {
	@Inject
	private HttpHelper httpHelper;

	private final boolean remainInCurrentActivity;
	/**
	 * The endpoint used by execute(email, password).
	 */
	private String path = "user/login";
	private Map<String, Object> httpParams = new HashMap<String, Object>();

	public LoginTask(Context context, boolean remainInCurrentActivity) {
		super(context);
		this.remainInCurrentActivity = remainInCurrentActivity;
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.post(path, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		// A reply carrying an error still counts as a successful post; its text is shown briefly.
		if (result.has("error")) {
			ToastUtil.show(context, result.get("error").asText(), Toast.LENGTH_SHORT);
		} else {
			new GetUserInfoTask(context, remainInCurrentActivity).execute();
		}
	}

	public void execute(String email, String password) {
		httpParams.put("email", email);
		httpParams.put("password", password);
		execute();
	}

	public void execute(String path, Map<String, Object> httpParams) {
		this.path = path;
		// The caller's map is used as it is, taking the place of the default one.
		this.httpParams = httpParams;
		execute();
	}
}
