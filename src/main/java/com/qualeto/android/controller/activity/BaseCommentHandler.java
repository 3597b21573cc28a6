/*
 * Builds a themed AlertDialog of actions for the comment held in the clicked view's tag. It keeps
 * two index-aligned lists, server paths and their labels, so the tapped position picks the path.
 * The chosen path is posted with the comment id on a background task. On success one of two
 * overridable hooks runs and the login user's detail info is reloaded. Subclasses override the
 * hooks to refresh their own views.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * A menu on a comment (the view's tag): like or unlike it and, for the login user's own comment,
 * delete it. The page hears of each change, and the login user's details are reloaded.
 */
public class BaseCommentHandler {
	private Activity activity;
	private BaseUserService userService;
	/**
	 * One task instance, given by the caller, is run again after every successful action.
	 */
	private LoadUserDetailInfoTask loadUserDetailInfo;

	public BaseCommentHandler(Activity activity, BaseUserService userService, LoadUserDetailInfoTask loadUserDetailInfo) {
		this.activity = activity;
		this.userService = userService;
		this.loadUserDetailInfo = loadUserDetailInfo;
	}

	public void clickOnComment(View view, SkinMode skinMode) {
		final MobileCommentDetail detail = (MobileCommentDetail) view.getTag();
		// paths and items must stay aligned by index. For the user's own liked comment they hold
		// ["comment/unlike", "comment/delete"] and [unlike, delete], so tapping position 1 posts
		// "comment/delete".
		final List<String> paths = new ArrayList<String>();
		List<String> items = new ArrayList<String>();
		paths.add(detail.isLikedByLogin() ? "comment/unlike" : "comment/like");
		items.add(activity.getString(detail.isLikedByLogin() ? R.string.unlike : R.string.like));
		// Delete is offered only to a logged-in user whose name equals the comment author's.
		// isLoggedIn is checked first, so getLoginUserInfo is not reached when no one is logged
		// in.
		if (userService.isLoggedIn() && userService.getLoginUserInfo().getUser().getName().equals(detail.getComment().getUser().getName())) {
			paths.add("comment/delete");
			items.add(activity.getString(R.string.delete));
		}
		// NIGHT picks the device-default dark dialog theme, and any other mode picks the light
		// one.
		new AlertDialog.Builder(activity, skinMode == SkinMode.NIGHT ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
				.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						post(paths.get(which), detail);
					}
				}).show();
	}

	private void post(final String path, final MobileCommentDetail detail) {
		new QualetoAsyncTask<Void>(activity) {
			@Override
			public Void call() throws Exception {
				Map<String, Object> httpParams = new HashMap<String, Object>();
				httpParams.put("id", detail.getComment().getId());
				// HttpHelper is fetched from the RoboGuice injector because this class is built
				// with new, not injected; the server's reply is discarded.
				RoboGuice.getInjector(context).getInstance(HttpHelper.class).post(path, httpParams);
				return null;
			}

			@Override
			protected void onSuccess(Void t) throws Exception {
				// A delete passes only the comment id to its hook, while like and unlike pass the
				// whole detail, whose liked flag is left unchanged here.
				if (path.equals("comment/delete")) {
					updateLocalCommentData(detail.getComment().getId());
				} else {
					updateLocalData(detail);
				}
				// Reloads the login user's details by screen name, so an action requires a
				// logged-in user by this point.
				loadUserDetailInfo.execute(activity, userService.getLoginUserInfo().getUser().getScreenName(), true, null, false);
			}
		}.execute();
	}

	/** Tells the page that the comment's like state was toggled. */
	protected void updateLocalData(MobileCommentDetail detail) {
	}

	/** Tells the page that the comment was deleted. */
	protected void updateLocalCommentData(String commentId) {
	}
}
