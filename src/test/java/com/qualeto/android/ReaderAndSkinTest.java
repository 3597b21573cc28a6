/*
 * Robolectric tests that log in and then drive ReaderActivity, MainActivity and
 * ReceiverListActivity, checking the reader's paging, its empty-list hint and the day/night skin
 * switch. The reader list is an XListView whose outer adapter is a HeaderViewListAdapter wrapping
 * an ItemInfoListBaseAdapter. The helpers unwrap that adapter and take the last row as the footer.
 * Each helper reads the list field, so openReader, or the direct assignment in the skin test, must
 * run before any of them.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.MainActivity;
import com.qualeto.android.controller.activity.ReaderActivity;
import com.qualeto.android.controller.activity.ReceiverListActivity;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.view.XListView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReaderAndSkinTest extends AppTestBase {
	private XListView list;

	private ItemInfoListBaseAdapter adapter() {
		// The list adds header and footer views, so getAdapter gives a HeaderViewListAdapter. The
		// item adapter is the one it wraps.
		return (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private View footer() {
		// The footer is the outer adapter's last position, after every item. Clicking it loads the
		// next page.
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	private ReaderActivity openReader() {
		ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class).setup().get();
		list = (XListView) reader.findViewById(R.id.reader_list);
		return reader;
	}

	private void waitForItems(final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both conditions must hold: the wrapped adapter has exactly count items, and the
				// footer text does not start with "Loading". The cast means the footer view must
				// be a TextView.
				return adapter().getCount() == count && !((TextView) footer()).getText().toString().startsWith("Loading");
			}
		});
	}

	@Test
	public void readerRefreshesAndAppendsLikedItems() throws Exception {
		login("alice@example.com", "secret1");
		ReaderActivity reader = openReader();
		// The first page holds 20 items, newest first, so "Brief 24" is at position 0. A footer
		// click brings the total to 24.
		waitForItems(20);
		assertEquals("Reader", ((TextView) reader.findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.sort_by).getVisibility());
		assertEquals("Brief 24", adapter().getItem(0).getItem().getTitle());
		footer().performClick();
		waitForItems(24);
		assertEquals("Rivers of the north", adapter().getItem(23).getItem().getTitle());
		// Once everything is loaded the footer is GONE, and with likes present the no-likes hint
		// stays GONE too.
		assertEquals(View.GONE, footer().getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.no_like_items_hint).getVisibility());
	}

	@Test
	public void readerShowsHintWithoutLikes() throws Exception {
		login("erin@example.com", "secret5");
		final ReaderActivity reader = openReader();
		// This waits on the hint rather than on the count, because the adapter already reports 0
		// before any load.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reader.findViewById(R.id.no_like_items_hint).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, adapter().getCount());
	}

	private int background(View view) {
		// The view's background must be a ColorDrawable; any other drawable throws
		// ClassCastException here.
		return ((android.graphics.drawable.ColorDrawable) view.getBackground()).getColor();
	}

	@Test
	public void launcherSwitchTurnsFeedAndReaderNightThenDay() throws Exception {
		login("alice@example.com", "secret1");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Button skin = (Button) main.findViewById(R.id.skin_switch);
		// One click stores NIGHT under current_skin, and the button then offers the other skin,
		// labelled Day.
		skin.performClick();
		assertEquals("NIGHT", PreferenceManager.getDefaultSharedPreferences(app).getString("current_skin", null));
		assertEquals("Day", skin.getText().toString());
		// color_6 is the night background and list_bg_color is the day background, as checked on
		// the feed's update_list.
		int night = app.getResources().getColor(R.color.color_6), day = app.getResources().getColor(R.color.list_bg_color);
		assertEquals(night, background(main.findViewById(R.id.update_list)));
		ActivityController<ReaderActivity> reader = Robolectric.buildActivity(ReaderActivity.class).setup();
		list = (XListView) reader.get().findViewById(R.id.reader_list);
		waitForItems(20);
		assertEquals(night, background((View) list.getParent()));
		assertEquals(night, background(list));
		// The reader is paused while the skin changes back to day. The day colour seen after
		// resume() must therefore be applied when the reader resumes, not by the click itself.
		reader.pause();
		skin.performClick();
		assertEquals("Night", skin.getText().toString());
		assertEquals(day, background(main.findViewById(R.id.update_list)));
		reader.resume();
		assertEquals(day, background((View) list.getParent()));
	}

	@Test
	public void nightSkinIsAppliedOnce() throws Exception {
		login("alice@example.com", "secret1");
		// The night skin is stored before the activity is built, so it applies from the start.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_skin", "NIGHT").commit();
		ActivityController<ReceiverListActivity> controller = Robolectric.buildActivity(ReceiverListActivity.class).setup();
		EditText searchBox = (EditText) controller.get().findViewById(R.id.search_box);
		assertEquals(app.getResources().getColor(R.color.color_12), searchBox.getCurrentTextColor());
		// A hand-set colour that survives pause and resume shows that an unchanged skin is not
		// applied again on resume.
		searchBox.setTextColor(Color.RED);
		controller.pause().resume();
		assertEquals(Color.RED, searchBox.getCurrentTextColor());
	}
}
