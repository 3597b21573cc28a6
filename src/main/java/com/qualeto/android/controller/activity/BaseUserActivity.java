/*
 * Shows a user's profile page: a header with the user's details above a pull-to-refresh list of
 * that user's updates. The page is the login user's own when the optional screenName extra is
 * absent or equals the login user's screen name. On the own page, updates are first read from a
 * cache file named after the login user, and the server is asked only when that cache is empty;
 * saveUpdateInfoTask writes the adapter's data back to that file after local like or comment
 * edits. Another user's page always fetches the header and updates fresh. Subclasses supply the
 * header, adapter, comment handler and notification display through the abstract hooks.
 */
package com.qualeto.android.controller.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.controller.task.AbstractLoadUpdatesTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ActionType;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UserDetailInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.BaseUserListViewHeader;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;

import roboguice.inject.InjectExtra;
import roboguice.util.SafeAsyncTask;

public abstract class BaseUserActivity extends LoginAccessActivity {

	/**
	 * Optional extra: null means the login user's own page, which isLoginUser() treats the same as
	 * a matching screen name.
	 */
	@InjectExtra(value = "screenName", optional = true)
	protected String screenName;

	@Inject
	private FileHelper fileHelper;

	@Inject
	protected HttpHelper httpHelper;

	@Inject
	protected LoadUserDetailInfoTask loadLoginUserDetailInfo;

	@Inject
	protected ActivityService activityService;
	@Inject
	private JacksonMapper jacksonMapper;

	@Inject
	private NetworkHelper networkHelper;

	/**
	 * Created lazily on the first clickOnComment and then reused.
	 */
	protected BaseCommentHandler commentHandler;

	protected BaseUpdateInfosAdapter updateInfosAdapter;

	protected XListView updateListView;

	protected BaseUserListViewHeader listViewHeader;

	/**
	 * Constructed in onCreate after updateListView is found, because its constructor hands that
	 * view to the parent task.
	 */
	private LoadUserUpdateTask loadUserUpdatesTask;

	/**
	 * Loads the details of the user whose page this is; the injected loadLoginUserDetailInfo is a
	 * separate task that is passed only to the comment handler.
	 */
	private LoadUserDetailInfoTask loadPageUserDetailInfoTask;

	/**
	 * Stays null until the first detail load succeeds, so the count taps check it before starting
	 * another screen.
	 */
	protected UserDetailInfo pageUserDetailInfo;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!shouldBlock()) {
			setContentView(R.layout.activity_user);
			// The list view must be found before LoadUserUpdateTask is constructed, since the
			// task's constructor passes updateListView to its parent.
			updateListView = (XListView) findViewById(R.id.user_update);
			loadUserUpdatesTask = new LoadUserUpdateTask(this);
			loadPageUserDetailInfoTask = new LoadUserDetailInfoTask(httpHelper,
					fileHelper, jacksonMapper, userService);
			// Runs the subclass hooks and attaches the adapter before any load starts, because the
			// load callbacks below use updateInfosAdapter and updateListView.
			initViews();
			if (isLoginUser()) {
				// The own page's header is loaded without forcing an update; another user's page
				// always forces one.
				loadPageUserDetailInfo(false);
				// Only the own page assigns this task, and updateLocalData and
				// updateLocalCommentData run it only when isLoginUser() holds.
				saveUpdateInfoTask = new SafeAsyncTask<Void>() {

					@Override
					public Void call() throws Exception {
						// Writes to the same file the cache read below uses, so a later visit
						// shows locally edited likes and deleted comments.
						fileHelper.write(updateInfosAdapter.getUpdatesData()
								.toStoreData(),
								loadUserUpdatesTask.getFilename());
						return null;
					}
				};
				// show the cached updates, or refresh when none are cached
				new SafeAsyncTask<BaseUpdateInfosAdapter.UpdatesData>() {

					@Override
					public BaseUpdateInfosAdapter.UpdatesData call() throws Exception {
						return fileHelper.read(loadUserUpdatesTask.getFilename(),
								BaseUpdateInfosAdapter.UpdatesData.class);
					}

					@Override
					protected void onSuccess(BaseUpdateInfosAdapter.UpdatesData updatesData)
							throws Exception {
						// An empty cached list counts as no cache and starts a full server refresh
						// instead.
						if (!updatesData.getUpdateInfos().isEmpty()) {
							updateInfosAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(
									prefHelper, networkHelper));
							// The refresh label shows when the cache file was last written, not
							// when this screen opened.
							updateListView.setRefreshTime(fileHelper.getFileLastModifiedTime(
									loadUserUpdatesTask.getFilename(), true));
							updateInfosAdapter.setUpdatesData(updatesData);
							updateInfosAdapter.notifyDataSetChanged();
							// A null max action time means there is no older page, so load-more is
							// turned off.
							updateListView.enablePullLoad(updatesData
									.getMaxActionTimeInMs() != null);
						} else {
							loadUserUpdatesTask.execute(ActionType.REFRESH);
						}
					}

					@Override
					protected void onException(Exception e) throws RuntimeException {
						// A failed cache read is logged and toasted; no server refresh is started
						// in this path.
						new Logger(getClass()).e(e);
						ToastUtil.show(getApplicationContext(),
								R.string.toast_load_error, Toast.LENGTH_SHORT);
					}
				}.execute();
			} else {
				loadPageUserDetailInfo(true);
				loadUserUpdatesTask.execute(ActionType.REFRESH);
			}

		}

	}

	private void loadPageUserDetailInfo(boolean forceUpdate) {
		// Falls back to the login user's screen name when no screenName extra was given.
		String name = screenName == null ? userService.getLoginUserInfo()
				.getUser().getScreenName() : screenName;
		loadPageUserDetailInfoTask.execute(this, name, forceUpdate,
				new LoadUserDetailInfoTask.LoadCallback() {

					@Override
					protected void onSuccess(Context context,
							UserDetailInfo userDetailInfo) {
						pageUserDetailInfo = userDetailInfo;
						// The own page gets the header in its own-user mode; other pages also get
						// initInteractionViews, which subclasses can override to add follow or
						// similar controls.
						if (isLoginUser()) {
							listViewHeader.displayUserInfo(context,imageLoader,
									userDetailInfo, true);
						} else {
							listViewHeader.displayUserInfo(context,imageLoader,
									userDetailInfo, false);
							initInteractionViews(userDetailInfo);
						}

					}
				}, false);
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		updateListView.updateSkins(skinMode);
		listViewHeader.updateSkins(skinMode);
		// Redraws the rows so they pick up the new skin.
		updateInfosAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onResume() {
		// Called before super.onResume, so the follow count is refreshed on every return to this
		// screen.
		updateNewFollowNotificationCount();
		super.onResume();
	}

	public void updateNewFollowNotificationCount() {
		// Only the own page shows the follow count, which is read from the application-wide unread
		// notification counts.
		if (isLoginUser()) {
			int numFollowNotification = ((AbstractMainApplication) this
					.getApplication()).getUnreadNotificationCount()
					.getNumFollowNotification();
			listViewHeader.updateFollowNotificationCount(numFollowNotification);
		}
	}

	/**
	 * Fetches pages of this user's updates from "user/update/get"; the action type passed to
	 * execute selects refresh or load-more in the parent task.
	 */
	private class LoadUserUpdateTask extends AbstractLoadUpdatesTask {

		protected LoadUserUpdateTask(Context context) {
			super(context, "user/update/get", updateListView, isLoginUser());
		}

		@Override
		protected void onPreExecute() throws Exception {
			super.onPreExecute();
			// "m" is the paging time chosen from the action type; "s" is null on the own page.
			addParam("m", getActionTimeInMs(type));
			addParam("s", screenName);
			addParam("type", "UPDATE");
		}

		@Override
		public String getFilename() {
			// Keyed by the login user's name, so each account on the device has its own cache
			// file.
			return "user/updates/"
					+ userService.getLoginUserInfo().getUser().getName();
		}

		@Override
		protected void onSuccess(JsonNode result) throws Exception {
			super.onSuccess(result);
			// The adapter is set on the list again after a refresh but not after loading more.
			if (type != ActionType.MORE) {
				updateListView.setAdapter(updateInfosAdapter);
			}

		}

	}

	protected boolean isLoginUser() {
		// Example: with no extra this returns true; with a screen name differing from the login
		// user's it returns false.
		return (screenName == null)
				|| screenName.equals(userService.getLoginUserInfo().getUser()
						.getScreenName());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from account settings reloads the header, forcing an update so
		// edited details appear.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == R.id.request_code_account_setting_activity) {
				loadPageUserDetailInfo(true);
			}
		}
	}

	protected void initViews() {
		initHeaderView();
		updateListView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads both the header details and the updates.
				loadPageUserDetailInfo(true);
				loadUserUpdatesTask.execute(ActionType.REFRESH);
			}
		});
		updateListView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadUserUpdatesTask.execute(ActionType.MORE);
			}

		});

		initUpdateInfosAdapter();
		updateListView.setAdapter(updateInfosAdapter);
	}

	public void clickOnButton(View view) {
		if (isLoginUser()) {
			Utils.startActivityForResult(this, R.string.uri_account_setting_component, null,R.id.request_code_account_setting_activity);
		} else {
			// relation
			QualetoAsyncTask<Void> task = new QualetoAsyncTask<Void>(this
					.getApplicationContext()) {

				@Override
				public Void call() throws Exception {

					Map<String, Object> httpParams = new HashMap<String, Object>();
					httpParams.put("u", pageUserDetailInfo.getUser().getName());
					// The endpoint follows the current state: if already following, the request
					// unfollows; otherwise it follows.
					if (pageUserDetailInfo.getFollowing())
						httpHelper.post("user/follow/delete", httpParams);
					else
						httpHelper.post("user/follow/add", httpParams);
					return null;
				}

				@Override
				protected void onSuccess(Void t) throws Exception {
					// The local flag is flipped only after the request succeeds, then the header
					// is reloaded with forceUpdate so the counts match the server.
					pageUserDetailInfo.setFollowing(!pageUserDetailInfo
							.getFollowing());
					listViewHeader.updateRelationButton(pageUserDetailInfo
							.getFollowing());
					loadPageUserDetailInfo(true);
				}

			};
			task.execute();
		}
	}

	public void clickOnNumLike(View view) {
		if (pageUserDetailInfo != null) {
			BaseUserLikeItemsActivity.startFrom(this, pageUserDetailInfo
					.getUser().getName());
		}

	}

	public void clickOnNumFollowings(View view) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FOLLOWINGS);
	}

	public void clickOnNumFans(View view) {
		startUserRelationActivity(BaseUserRelationActicity.UserPageRelationType.FANS);

		// Opening the fan list on the own page clears the follow notification count and lets the
		// subclass refresh its display.
		if (isLoginUser()) {
			((AbstractMainApplication) this.getApplication())
					.getUnreadNotificationCount().setNumFollowNotification(0);
			updateNotificationCount();
		}
	}

	private void startUserRelationActivity(
			BaseUserRelationActicity.UserPageRelationType userPageRelationType) {
		if (pageUserDetailInfo != null) {
			String userName = pageUserDetailInfo.getUser().getName();
			Bundle bundle = new Bundle();
			bundle.putString("userName", userName);
			bundle.putSerializable("type", userPageRelationType);
			Utils.startActivity(this, R.string.uri_user_relation_component,
					bundle);
		}
	}

	public void clickOnUser(View view) {
		//do nothing
	}

	public void clickOnComment(View view) {
		if (commentHandler == null) {
			commentHandler = getCommentHandler(this, userService,
					loadLoginUserDetailInfo);
		}
		commentHandler.clickOnComment(view, imageLoader.skinMode());

	}

	protected void updateLocalData(MobileCommentDetail mobileCommentDetail) {
		// Applies a like toggle to every update about the commented item, without a server reload.
		List<MobileUpdateInfo> updateInfos = updateInfosAdapter
				.getUpdatesData().getUpdateInfos();
		for (MobileUpdateInfo mui : updateInfos) {
			if (mui.getArticle().getItemInfo().getItem().getId()
					.equals(mobileCommentDetail.getComment().getItem().getId())) {
				MobileCommentDetail displayCommentDetail = mui.getArticle()
						.getDisplayCommentDetail();
				MobileCommentDetail repliedCommentDetail = mui.getArticle()
						.getRepliedCommentDetail();

				String commentId = mobileCommentDetail.getComment().getId();
				boolean isLikeByLoginUser = mobileCommentDetail
						.isLikedByLogin();
				// The detail passed in holds the state before the toggle, so the count moves the
				// opposite way: liked with 5 likes becomes 4 and unliked, unliked with 5 becomes 6
				// and liked.
				long likeCount = isLikeByLoginUser ? (mobileCommentDetail
						.getLikeCount() - 1) : (mobileCommentDetail
						.getLikeCount() + 1);

				if (displayCommentDetail != null
						&& commentId.equals(displayCommentDetail.getComment()
								.getId())) {
					displayCommentDetail.setLikeCount(likeCount);
					displayCommentDetail.setLikedByLogin(!isLikeByLoginUser);
				}
				// The same comment can appear as both the displayed and the replied comment, so
				// both are checked independently.
				if (repliedCommentDetail != null
						&& commentId.equals(repliedCommentDetail.getComment()
								.getId())) {
					repliedCommentDetail.setLikeCount(likeCount);
					repliedCommentDetail.setLikedByLogin(!isLikeByLoginUser);
				}
			}
		}
		updateInfosAdapter.notifyDataSetChanged();
		if (isLoginUser()) {
			saveUpdateInfoTask.execute();
		}
	}

	protected void updateLocalCommentData(String commentId) {
		List<MobileUpdateInfo> updateInfos = updateInfosAdapter
				.getUpdatesData().getUpdateInfos();
		// An explicit iterator allows removing entries while walking the list.
		Iterator<MobileUpdateInfo> iterator = updateInfos.iterator();
		while (iterator.hasNext()) {
			MobileUpdateInfo mui = iterator.next();
			MobileCommentDetail displayCommentDetail = mui.getArticle()
					.getDisplayCommentDetail();
			MobileCommentDetail repliedCommentDetail = mui.getArticle()
					.getRepliedCommentDetail();
			if (displayCommentDetail != null
					&& commentId.equals(displayCommentDetail.getComment()
							.getId())) {
				// If the deleted comment is the one displayed, the whole update is dropped; if it
				// was only the replied comment, that reply is cleared and the update stays.
				iterator.remove();
			} else if (repliedCommentDetail != null
					&& commentId.equals(repliedCommentDetail.getComment()
							.getId())) {
				mui.getArticle().setRepliedCommentDetail(null);
			}
		}
		updateInfosAdapter.notifyDataSetChanged();
		if (isLoginUser()) {
			saveUpdateInfoTask.execute();
		}
	}

	protected SafeAsyncTask<Void> saveUpdateInfoTask;

	public static void startFrom(Context context, String screenName) {
		Bundle bundle = new Bundle();
		// A null extra can't be injected; the own page is opened without one.
		if (screenName != null) {
			bundle.putString("screenName", screenName);
		}
		Utils.startActivity(context, R.string.uri_user_component, bundle);
	}

	public void clickGoToWeibo(View view) {
		// The view carries the display name under a keyed tag and the profile link as its default
		// tag.
		String name = (String) view.getTag(R.id.user_info_tag);
		String profileUrl = (String) view.getTag();
		BaseWebViewActivity.startFrom(this, name, profileUrl);
	}

	protected abstract void initHeaderView();

	protected abstract void initUpdateInfosAdapter();

	protected abstract BaseCommentHandler getCommentHandler(Activity activity,
			BaseUserService userService, LoadUserDetailInfoTask loadUserDetailInfo);

	protected abstract void updateNotificationCount();

	/**
	 * Default is a no-op, so subclasses only override it when another user's page needs extra
	 * controls.
	 */
	protected void initInteractionViews(UserDetailInfo pageUserDetailInfo) {
	}
	
	public abstract void viewFullArticle(View view);
}
