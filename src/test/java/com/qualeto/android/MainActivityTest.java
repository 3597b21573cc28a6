/*
 * Tests the main feed screen: server paging and pull-to-refresh, switching the update type,
 * showing a saved feed before the network answers, the no-network path, avatar download and
 * cropping, and the about screen's title. open builds the activity and stores its list, which
 * adapter, footer and touch then act on. waitForCount waits until the wrapped adapter has the
 * given size and the footer has stopped reading as loading.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.AboutActivity;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
	private XListView list;

	private MainActivity open() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		list = (XListView) activity.findViewById(R.id.update_list);
		return activity;
	}

	private BaseUpdateInfosAdapter adapter() {
		return (BaseUpdateInfosAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private void waitForCount(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Checking the footer as well keeps the wait going until a load has fully ended,
				// not merely until the rows appear.
				return adapter().getCount() == count && !((TextView) footer()).getText().toString().startsWith("Loading");
			}
		});
	}

	private View footer() {
		// Footer position counts the header and footer rows of the wrapped adapter, so it is the
		// total minus one.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/**
	 * Both event times use the current uptime, and x stays at 10 so only y changes during a drag.
	 */
	private void touch(int action, float y) {
		list.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
	}

	@Test
	public void feedRefreshesAndPagesFromTheServer() throws Exception {
		open();
		// Pages arrive in twenties: 20, then 40, then 42 once the last page brings only two rows
		// and the footer hides.
		waitForCount(20);
		assertEquals(View.VISIBLE, footer().getVisibility());
		footer().performClick();
		waitForCount(40);
		footer().performClick();
		waitForCount(42);
		assertEquals(View.GONE, footer().getVisibility());
		assertEquals("Rivers of the north", adapter().getItem(41).getArticle().getItemInfo().getItem().getTitle());

		// A drag from y=10 to y=400, then release, refreshes the feed, which drops it back to one
		// page of twenty with the footer shown again.
		touch(MotionEvent.ACTION_DOWN, 10);
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_UP, 400);
		waitForCount(20);
		assertEquals(View.VISIBLE, footer().getVisibility());
	}

	@Test
	public void switchingTypeReloadsAndSaves() throws Exception {
		login("alice@example.com", "secret1");
		MainActivity activity = open();
		waitForCount(20);
		((LinearLayout) activity.findViewById(R.id.update_types)).getChildAt(1).performClick();
		waitForCount(13);
		for (MobileUpdateInfo info : adapter().getUpdatesData().getUpdateInfos()) {
			assertTrue(info.getUser().getName().matches("bob|carol"));
		}
		assertEquals(13, get(FileHelper.class).read("updates/Following", BaseUpdateInfosAdapter.UpdatesData.class).getUpdateInfos().size());
	}

	@Test
	public void savedFeedShowsBeforeTheNetwork() throws Exception {
		login("alice@example.com", "secret1");
		BaseUpdateInfosAdapter.UpdatesData saved = new BaseUpdateInfosAdapter.UpdatesData();
		saved.getUpdateInfos().add(get(JacksonMapper.class).fromJson("{\"user\":{\"screenName\":\"Zed\"},\"article\":"
				+ "{\"itemInfo\":{\"item\":{\"id\":\"i9\",\"title\":\"Saved story\"}}}}", MobileUpdateInfo.class));
		get(FileHelper.class).write(saved, "updates/All");
		// Only create runs, so the first row must come from the file written under updates/All
		// before any network result arrives.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
		list = (XListView) activity.findViewById(R.id.update_list);
		assertEquals("Saved story", adapter().getItem(0).getArticle().getItemInfo().getItem().getTitle());
		waitForCount(20);
	}

	@Test
	public void noNetworkAtStartDismissesTheDialog() throws Exception {
		// With no active network the screen toasts, and the latest dialog is no longer showing.
		shadowOf((android.net.ConnectivityManager) app.getSystemService(android.app.Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		open();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.network_unavailable).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/**
	 * Native graphics mode makes getPixel return actually drawn values, which the alpha checks
	 * need.
	 */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void feedAvatarIsDownloadedAndRoundCropped() throws Exception {
		// Wi-Fi is turned on before opening, and the wait ends when the avatar holds an
		// 8-pixel-wide bitmap.
		setWifi(true);
		open();
		waitForCount(20);
		final ImageView avatar = (ImageView) adapter().getView(0, null, list).findViewById(R.id.avatar);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 8;
			}
		});
		Bitmap round = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		// The corner pixel is fully transparent and the centre pixel is opaque, which shows the
		// bitmap was cropped to a round shape.
		assertEquals(0, Color.alpha(round.getPixel(0, 0)));
		assertEquals(255, Color.alpha(round.getPixel(4, 4)));
	}

	@Test
	public void aboutShowsItsTitle() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The title view in the top bar reads About.
		assertEquals("About", ((TextView) about.findViewById(R.id.top_bar_title)).getText().toString());
	}
}
