/*
 * The launcher screen shows a pull-to-refresh feed of updates. One equal-width button per
 * update_type_names entry switches the feed type, and other buttons open user pages, the reader,
 * about and a day/night skin switch. A single LoadUpdatesTask loads refresh and more pages for the
 * current type. The first feed waits for device authentication when needed. showUpdates shows a
 * type's cached feed from file, then refreshes it. Comment actions on feed items refresh the whole
 * feed.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_EB7rWPsc.R;
import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.controller.task.AuthenticateTask;
import com.qualeto.android.controller.task.LoadUpdatesTask;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.model.domain.ActionType;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.domain.UpdateTypeItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: the updates feed of the chosen update type.
 */
public class MainActivity extends TrackedRoboActivity {
	@Inject
	private BaseUserService userService;
	@Inject
	private AuthenticateTask authenticateTask;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private TopBar topBar;
	@Inject
	private LoadUserDetailInfoTask loadUserDetailInfoTask;

	private XListView updateList;
	private BaseUpdateInfosAdapter updateInfosAdapter;
	private LoadUpdatesTask loadUpdatesTask;
	/**
	 * Filled in onCreate in array order; entry 0 is the type shown first.
	 */
	private List<UpdateTypeItem> updateTypeItems = new ArrayList<UpdateTypeItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		topBar.setTitle(getString(R.string.app_name));
		updateList = (XListView) findViewById(R.id.update_list);
		updateInfosAdapter = new BaseUpdateInfosAdapter(this, imageLoader);
		updateList.setAdapter(updateInfosAdapter);
		loadUpdatesTask = new LoadUpdatesTask(this, updateList);
		updateList.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadUpdatesTask.execute(ActionType.REFRESH);
			}
		});
		updateList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadUpdatesTask.execute(ActionType.MORE);
			}
		});

		String[] names = getResources().getStringArray(R.array.update_type_names);
		// Parallel to names: values[i] pairs with names[i], so this array needs at least as many
		// entries.
		String[] values = getResources().getStringArray(R.array.update_type_values);
		LinearLayout updateTypes = (LinearLayout) findViewById(R.id.update_types);
		for (int i = 0; i < names.length; i++) {
			final UpdateTypeItem item = new UpdateTypeItem(names[i], values[i]);
			updateTypeItems.add(item);
			Button button = new Button(this);
			button.setText(item.getName());
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showUpdates(item);
				}
			});
			updateTypes.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}

		// The first feed waits for authentication; if AuthenticateTask fails, nothing is loaded.
		if (userService.checkAuthentication()) {
			showUpdates(updateTypeItems.get(0));
		} else {
			authenticateTask.execute(this, new AuthenticateTask.LoadCallback() {
				@Override
				protected void onSuccess() {
					showUpdates(updateTypeItems.get(0));
				}

				@Override
				protected void onException() {
				}
			});
		}
	}

	/**
	 * Shows the saved feed of the type first, then refreshes it from the server.
	 */
	private void showUpdates(UpdateTypeItem item) {
		// The type is set before getFilename is called below, so the cache file name is asked for
		// after the switch.
		loadUpdatesTask.setCurrentUpdateTypeItem(item);
		BaseUpdateInfosAdapter.UpdatesData saved = fileHelper.read(loadUpdatesTask.getFilename(), BaseUpdateInfosAdapter.UpdatesData.class);
		// The list's refresh time is taken from the cache file's modification time.
		updateList.setRefreshTime(fileHelper.getFileLastModifiedTime(loadUpdatesTask.getFilename(), true));
		updateInfosAdapter.setUpdatesData(saved);
		updateInfosAdapter.notifyDataSetChanged();
		// The server refresh starts after the cached feed is on screen.
		loadUpdatesTask.execute(ActionType.REFRESH);
	}

	public void viewFullArticle(View view) {
		MobileUpdateInfo info = (MobileUpdateInfo) view.getTag();
		// The tapped row's tag holds its MobileUpdateInfo, and the article opens through
		// ArticleActivity's default intent.
		startActivity(ArticleActivity.createDefaultIntent(this, new ArticleInfo(info.getArticle().getItemInfo())));
	}

	public void clickOnUser(View view) {
		// Here the tag holds the user's screen name as a String.
		BaseUserActivity.startFrom(this, (String) view.getTag());
	}

	public void clickOnComment(View view) {
		new BaseCommentHandler(this, userService, loadUserDetailInfoTask) {
			@Override
			protected void updateLocalData(MobileCommentDetail detail) {
				// Like, unlike and delete each reload the whole feed instead of editing one row.
				loadUpdatesTask.execute(ActionType.REFRESH);
			}

			@Override
			protected void updateLocalCommentData(String commentId) {
				loadUpdatesTask.execute(ActionType.REFRESH);
			}
		}.clickOnComment(view, imageLoader.skinMode());
	}

	public void clickOnMe(View view) {
		BaseUserActivity.startFrom(this, null);
	}

	public void clickOnReader(View view) {
		startActivity(new Intent(this, ReaderActivity.class));
	}

	public void clickOnSkin(View view) {
		// Stores the opposite of the current skin under "current_skin", e.g. DAY becomes NIGHT,
		// then applySkin repaints.
		prefHelper.set("current_skin", imageLoader.isDayMode() ? SkinMode.NIGHT : SkinMode.DAY);
		applySkin();
	}

	public void clickOnAbout(View view) {
		startActivity(new Intent(this, AboutActivity.class));
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		// After the list, the switch label is set to the skin the next tap selects (in NIGHT it
		// reads the day string), and the adapter rows are redrawn.
		updateList.updateSkins(skinMode);
		((Button) findViewById(R.id.skin_switch)).setText(skinMode == SkinMode.NIGHT ? R.string.day : R.string.night);
		updateInfosAdapter.notifyDataSetChanged();
	}
}
