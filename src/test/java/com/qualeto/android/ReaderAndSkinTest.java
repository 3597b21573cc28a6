package com.qualeto.android;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.qualeto.android.commons.R;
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
		return (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private View footer() {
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
				return adapter().getCount() == count && !((TextView) footer()).getText().toString().startsWith("Loading");
			}
		});
	}

	@Test
	public void readerRefreshesAndAppendsLikedItems() throws Exception {
		login("alice@example.com", "secret1");
		ReaderActivity reader = openReader();
		waitForItems(20);
		assertEquals("Reader", ((TextView) reader.findViewById(R.id.title)).getText().toString());
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.sort_by).getVisibility());
		assertEquals("Brief 24", adapter().getItem(0).getItem().getTitle());
		footer().performClick();
		waitForItems(24);
		assertEquals("Rivers of the north", adapter().getItem(23).getItem().getTitle());
		assertEquals(View.GONE, footer().getVisibility());
		assertEquals(View.GONE, reader.findViewById(R.id.no_like_items_hint).getVisibility());
	}

	@Test
	public void readerShowsHintWithoutLikes() throws Exception {
		login("erin@example.com", "secret5");
		final ReaderActivity reader = openReader();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reader.findViewById(R.id.no_like_items_hint).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, adapter().getCount());
	}

	@Test
	public void nightSkinIsAppliedOnce() throws Exception {
		login("alice@example.com", "secret1");
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("current_skin", "NIGHT").commit();
		ActivityController<ReceiverListActivity> controller = Robolectric.buildActivity(ReceiverListActivity.class).setup();
		EditText searchBox = (EditText) controller.get().findViewById(R.id.search_box);
		assertEquals(app.getResources().getColor(R.color.color_12), searchBox.getCurrentTextColor());
		searchBox.setTextColor(Color.RED);
		controller.pause().resume();
		assertEquals(Color.RED, searchBox.getCurrentTextColor());
	}
}
