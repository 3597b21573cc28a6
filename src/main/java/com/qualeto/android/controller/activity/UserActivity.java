/*
 * Specializes the base user page with concrete pieces: the list header, the update-info adapter, a
 * comment handler that sends its changes back into this activity, the follow notification count,
 * and opening an article from a tapped update.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.view.View;

import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;

/**
 * A user page ("screenName" extra; none is the login user's own).
 */
public class UserActivity extends BaseUserActivity {
	@Override
	protected void initHeaderView() {
		listViewHeader = new BaseUserListViewHeader(this);
		// The header is added as not selectable, so taps on it are not handled as list item
		// clicks.
		updateListView.addHeaderView(listViewHeader, null, false);
	}

	@Override
	protected void initUpdateInfosAdapter() {
		updateInfosAdapter = new BaseUpdateInfosAdapter(this, imageLoader);
	}

	@Override
	protected BaseCommentHandler getCommentHandler(Activity activity, BaseUserService userService, LoadUserDetailInfoTask loadUserDetailInfo) {
		// The anonymous handler hands updateLocalData and updateLocalCommentData to this
		// activity's methods of the same names, so the handler's results update this screen's
		// data.
		return new BaseCommentHandler(activity, userService, loadUserDetailInfo) {
			@Override
			protected void updateLocalData(MobileCommentDetail detail) {
				UserActivity.this.updateLocalData(detail);
			}

			@Override
			protected void updateLocalCommentData(String commentId) {
				UserActivity.this.updateLocalCommentData(commentId);
			}
		};
	}

	@Override
	protected void updateNotificationCount() {
		updateNewFollowNotificationCount();
	}

	@Override
	public void viewFullArticle(View view) {
		// The tag is the MobileUpdateInfo that BaseUpdateInfosAdapter.getView sets on the row's
		// title view, so this click handler only works for that view.
		MobileUpdateInfo info = (MobileUpdateInfo) view.getTag();
		startActivity(ArticleActivity.createDefaultIntent(this, new ArticleInfo(info.getArticle().getItemInfo())));
	}
}
