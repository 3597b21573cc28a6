/*
 * Robolectric tests for UserActivity and the screens it opens: the own and another user's update
 * lists, the liked-items list, local like and delete bookkeeping, the fans list with its unread
 * badge, and account settings. Most tests log in, build an activity with setup(), then pass
 * waitFor a condition on an adapter count or a TextView's text, because the loads complete
 * asynchronously. open keeps the built activity in page, which updates(), call() and
 * updateShowing() all read, so open must come first.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.config.AbstractMainApplication;
import com.qualeto.android.controller.activity.AccountSettingActivity;
import com.qualeto.android.controller.activity.BaseUserActivity;
import com.qualeto.android.controller.activity.BaseUserRelationActicity;
import com.qualeto.android.controller.activity.UserActivity;
import com.qualeto.android.controller.activity.UserLikeItemsActivity;
import com.qualeto.android.controller.adapter.BaseArticleInfosAdapter;
import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class UserTest extends AppTestBase {
	private UserActivity page;

	private UserActivity open(String screenName) {
		Intent intent = new Intent(app, UserActivity.class);
		// Without a screenName extra the page shows the logged-in user's own page. With one, it
		// shows that user's page, as the follow test shows.
		if (screenName != null) {
			intent.putExtra("screenName", screenName);
		}
		// Assigns page as well as returning it, so the helpers always read the most recently
		// opened activity.
		return page = Robolectric.buildActivity(UserActivity.class, intent).setup().get();
	}

	private BaseUpdateInfosAdapter updates() {
		XListView list = (XListView) page.findViewById(R.id.user_update);
		return (BaseUpdateInfosAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private void waitForText(final Activity activity, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The view with this id must be a TextView; the text has to match exactly.
				return text.equals(((TextView) activity.findViewById(id)).getText().toString());
			}
		});
	}

	private void waitForCount(final android.widget.Adapter adapter, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == count;
			}
		});
	}

	@Test
	public void loggedOutUserIsSentToLogin() {
		// Only create() runs and nobody is logged in. The activity starts the login component and
		// marks itself finishing.
		UserActivity blocked = Robolectric.buildActivity(UserActivity.class).create().get();
		assertEquals(app.getString(R.string.uri_login_component), shadowOf(blocked).getNextStartedActivity().getComponent().getClassName());
		assertTrue(blocked.isFinishing());
	}

	@Test
	public void ownPageLoadsAndSavesThenShowsSavedUpdates() throws Exception {
		login("alice@example.com", "secret1");
		open(null);
		waitForCount(updates(), 20);
		waitForText(page, R.id.screen_name, "Alice");
		// The own update list is saved through FileHelper under user/updates/<name>. The test
		// waits until the saved copy holds all 20 updates.
		final FileHelper files = get(FileHelper.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return files.read("user/updates/alice", BaseUpdateInfosAdapter.UpdatesData.class).getUpdateInfos().size() == 20;
			}
		});
		// Replaces the saved copy with a one-entry page. Reopening the page then shows that single
		// entry first.
		BaseUpdateInfosAdapter.UpdatesData saved = new BaseUpdateInfosAdapter.UpdatesData();
		saved.getUpdateInfos().add(updates().getItem(3));
		files.write(saved, "user/updates/alice");
		open(null);
		waitForCount(updates(), 1);
		// Idles the main looper for about 200 ms (20 rounds of 10 ms). The count must still be 1
		// afterwards, so within that time nothing replaced the saved page in the list.
		for (int i = 0; i < 20; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(1, updates().getCount());
	}

	@Test
	public void otherPageLoadsNeverSavesAndFollows() throws Exception {
		login("alice@example.com", "secret1");
		open("Bob");
		waitForCount(updates(), 7);
		waitForText(page, R.id.relation_button, "Unfollow");
		// Viewing another user's page must not write the login user's saved updates.
		assertFalse(new File(app.getFilesDir(), "alice/user/updates/alice").exists());
		// clickOnButton toggles the relation. From Unfollow it switches to Follow and the fan
		// count drops to 1; a second click restores 2 fans and Unfollow.
		page.clickOnButton(null);
		waitForText(page, R.id.relation_button, "Follow");
		waitForText(page, R.id.num_fans, "1 fans");
		page.clickOnButton(null);
		waitForText(page, R.id.num_fans, "2 fans");
		assertEquals("Unfollow", ((TextView) page.findViewById(R.id.relation_button)).getText().toString());
	}

	@Test
	public void likedItemsRefreshPageAndPreload() throws Exception {
		login("alice@example.com", "secret1");
		// Wifi is on before the activity is built, and at the end the test expects article files
		// for i1 and i24 to exist.
		setWifi(true);
		Intent intent = new Intent(app, UserLikeItemsActivity.class).putExtra("userName", "alice");
		UserLikeItemsActivity likes = Robolectric.buildActivity(UserLikeItemsActivity.class, intent).setup().get();
		final XListView list = (XListView) likes.findViewById(R.id.listview);
		BaseArticleInfosAdapter adapter = (BaseArticleInfosAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitForCount(adapter, 20);
		assertEquals("Brief 24", adapter.getItem(0).getItemInfo().getItem().getTitle());
		// Clicks the footer, the outer adapter's last row, to load more.
		list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
		waitForCount(adapter, 24);
		// Once all 24 items are loaded, the adapter's maxActionTimeInMs is null.
		assertNull(adapter.getMaxActionTimeInMs());
		final FileHelper files = get(FileHelper.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return files.exists("articles/i1") && files.exists("articles/i24");
			}
		});
	}

	private Object call(String method, Object arg) throws Exception {
		// getDeclaredMethod looks only at methods declared on BaseUserActivity itself. It matches
		// the argument's exact runtime class, here String or MobileCommentDetail, against the
		// declared parameter type. setAccessible allows the call even when the method is not
		// public.
		Method m = BaseUserActivity.class.getDeclaredMethod(method, arg.getClass());
		m.setAccessible(true);
		return m.invoke(page, arg);
	}

	private MobileUpdateInfo updateShowing(String commentId) {
		// Returns the first update whose shown comment has this id, or null. Updates without a
		// shown comment are skipped.
		for (MobileUpdateInfo info : updates().getUpdatesData().getUpdateInfos()) {
			MobileCommentDetail shown = info.getArticle().getDisplayCommentDetail();
			if (shown != null && shown.getComment().getId().equals(commentId)) {
				return info;
			}
		}
		return null;
	}

	@Test
	public void localLikeAndDeleteRules() throws Exception {
		login("alice@example.com", "secret1");
		open(null);
		waitForCount(updates(), 20);
		JacksonMapper mapper = get(JacksonMapper.class);
		// JSON prefix for comment c4 on item i4 with 5 likes. Each call completes it with true} or
		// false}.
		String c4 = "{\"comment\":{\"id\":\"c4\",\"item\":{\"id\":\"i4\"}},\"likeCount\":5,\"likedByLogin\":";
		// As asserted below, a detail marked as liked with 5 likes leaves the shown comment
		// unliked at 4 (5 − 1). One marked as not liked leaves it liked at 6 (5 + 1). The shown
		// object is changed in place, so the same reference is checked again after the second
		// call.
		call("updateLocalData", mapper.fromJson(c4 + "true}", MobileCommentDetail.class));
		MobileCommentDetail shown = updateShowing("c4").getArticle().getDisplayCommentDetail();
		assertEquals(4, shown.getLikeCount());
		assertFalse(shown.isLikedByLogin());
		call("updateLocalData", mapper.fromJson(c4 + "false}", MobileCommentDetail.class));
		assertEquals(6, shown.getLikeCount());
		assertTrue(shown.isLikedByLogin());

		// c1 is only the replied-to comment of the update showing c2, so removing it clears that
		// reply and the count stays the same. c4 is an update's shown comment, so removing it
		// drops that whole update and the count falls by one.
		int count = updates().getCount();
		call("updateLocalCommentData", "c1");
		assertNull(updateShowing("c2").getArticle().getRepliedCommentDetail());
		assertEquals(count, updates().getCount());
		call("updateLocalCommentData", "c4");
		assertNull(updateShowing("c4"));
		assertEquals(count - 1, updates().getCount());
	}

	@Test
	public void fansZeroTheUnreadCountAndList() throws Exception {
		login("alice@example.com", "secret1");
		((AbstractMainApplication) app).getUnreadNotificationCount().setNumFollowNotification(3);
		open(null);
		waitForText(page, R.id.num_fans, "2 fans");
		assertEquals(View.VISIBLE, page.findViewById(R.id.follow_notification).getVisibility());
		// Clicking the fan count hides the badge and starts BaseUserRelationActicity with type
		// FANS. Built from that intent, its receiver_list fills with 2 entries.
		page.clickOnNumFans(null);
		assertEquals(View.GONE, page.findViewById(R.id.follow_notification).getVisibility());
		Intent fans = shadowOf(page).getNextStartedActivity();
		assertEquals(BaseUserRelationActicity.UserPageRelationType.FANS, fans.getSerializableExtra("type"));
		BaseUserRelationActicity relation = Robolectric.buildActivity(BaseUserRelationActicity.class, fans).setup().get();
		waitForCount(((ListView) relation.findViewById(R.id.receiver_list)).getAdapter(), 2);
	}

	@Test
	public void settingsRenameClearCacheAndLogOut() throws Exception {
		login("alice@example.com", "secret1");
		open(null);
		waitForText(page, R.id.screen_name, "Alice");
		// On the own page the button starts the settings activity for a result, which the test
		// reads back from the shadow.
		page.clickOnButton(null);
		ShadowActivity shadow = shadowOf(page);
		Intent settingsIntent = shadow.getNextStartedActivityForResult().intent;
		AccountSettingActivity settings = Robolectric.buildActivity(AccountSettingActivity.class, settingsIntent).setup().get();
		((EditText) settings.findViewById(R.id.screen_name)).setText("  ");
		settings.clickOnSaveScreenName(null);
		assertEquals("Please enter a screen name", ShadowToast.getTextOfLatestToast());
		assertFalse(settings.isFinishing());
		((EditText) settings.findViewById(R.id.screen_name)).setText("Alicia");
		settings.clickOnSaveScreenName(null);
		final ShadowActivity settingsShadow = shadowOf(settings);
		// A valid name makes settings set RESULT_OK, and the login user's stored screen name
		// changes.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return settingsShadow.getResultCode() == Activity.RESULT_OK;
			}
		});
		assertEquals("Alicia", get(BaseUserService.class).getLoginUserInfo().getUser().getScreenName());
		// receiveResult passes the settings result back to the user page, which then shows the new
		// name.
		shadow.receiveResult(settingsIntent, Activity.RESULT_OK, null);
		waitForText(page, R.id.screen_name, "Alicia");

		get(FileHelper.class).write("x", "articles/i1", false);
		settings.clickOnClearCache(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.cache_cleared).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(get(FileHelper.class).exists("articles/i1"));
		assertTrue(get(FileHelper.class).exists("app_user_info"));
		// Logging out clears the login state and the HTTP cookie, and MainActivity is started
		// next.
		settings.clickOnLogout(null);
		assertFalse(get(BaseUserService.class).isLoggedIn());
		assertNull(get(HttpHelper.class).getCookie());
		// Wrapping both sides in singletonList still just compares the started activity's class
		// name.
		assertEquals(Collections.singletonList("com.qualeto.android.controller.activity.MainActivity"),
				Collections.singletonList(settingsShadow.getNextStartedActivity().getComponent().getClassName()));
	}
}
