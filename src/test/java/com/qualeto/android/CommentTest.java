/*
 * Drives the comment screen and the receiver picker under Robolectric against the test server,
 * checking paging, sort orders, the empty hint, posting, and the counts returned on finish. Each
 * comment test logs in and then calls open, which stores the activity and its list in fields. The
 * adapter and footer helpers read those fields, so they only work after open. waitForComments
 * polls until the wrapped adapter has the expected size and first comment and the footer no longer
 * reads as loading, which is how the tests wait out background loads.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.CommentActivity;
import com.qualeto.android.controller.activity.ReceiverListActivity;
import com.qualeto.android.controller.adapter.CommentDetailListAdapter;
import com.qualeto.android.controller.adapter.ReceiverListAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends AppTestBase {
	private CommentActivity activity;
	private XListView list;

	/**
	 * Builds item JSON holding only the given id and a title, passes it as the articleInfo extra
	 * and runs the full activity setup, so the first comment load starts at once. Calling it again
	 * replaces both fields, so later helper calls act on the new screen.
	 */
	private CommentActivity open(String itemId) {
		MobileItemInfo info = get(JacksonMapper.class).fromJson("{\"item\":{\"id\":\"" + itemId + "\",\"title\":\"T\"}}", MobileItemInfo.class);
		Intent intent = new Intent(app, CommentActivity.class).putExtra("articleInfo", new ArticleInfo(info));
		activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		list = (XListView) activity.findViewById(R.id.comment_list);
		return activity;
	}

	/**
	 * The list wraps the comment adapter in a HeaderViewListAdapter for its header and footer
	 * rows, so it must be unwrapped to count comments alone.
	 */
	private CommentDetailListAdapter adapter() {
		return (CommentDetailListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Positions are counted over the wrapped adapter, header and footer included, so the footer
	 * sits at the total count minus one.
	 */
	private View footer() {
		return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
	}

	/**
	 * Checking the footer text as well as the count keeps the wait going until the load has fully
	 * ended, not merely until the rows appear.
	 */
	private void waitForComments(final int count, final String first) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter().getCount() == count && adapter().getItem(0).getComment().getContent().equals(first)
						&& !((TextView) footer()).getText().toString().startsWith("Loading");
			}
		});
	}

	@Test
	public void pagesOrdersAndHint() throws Exception {
		login("dave@example.com", "secret4");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("item", "i3");
		// The same map is reused for every post, so only the content changes between the twenty
		// comments added to item i3.
		for (int i = 1; i <= 20; i++) {
			params.put("content", "Note " + i);
			get(HttpHelper.class).post("comment/add", params);
		}
		// The map still holds the item and the last content; adding an id and posting to
		// comment/like likes comment c7.
		params.put("id", "c7");
		get(HttpHelper.class).post("comment/like", params);
		open("i3");
		// The first page holds twenty rows with the latest post on top, and the visible footer
		// offers another page.
		waitForComments(20, "Note 20");
		assertEquals(View.VISIBLE, footer().getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.no_comment_hint).getVisibility());
		footer().performClick();
		// Loading more adds one comment the server already had for this item. It lands last, and
		// the footer hides because nothing further remains.
		waitForComments(21, "Note 20");
		assertEquals("Trying this tonight.", adapter().getItem(20).getComment().getContent());
		assertEquals(View.GONE, footer().getVisibility());

		// A failed pull-to-refresh after a later page still ends as a refresh.
		com.sun.net.httpserver.HttpServer failing = fixedServer(500, "", new java.util.concurrent.atomic.AtomicInteger());
		// A drag from y=10 to y=400, then release, triggers the list's pull-to-refresh against the
		// failing server.
		long now = android.os.SystemClock.uptimeMillis();
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 400, 0));
		final View header = ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0);
		// The header is open while the refresh runs; the wait passes once it collapses to zero
		// after the error.
		assertTrue(header.getLayoutParams().height > 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return header.getLayoutParams().height == 0;
			}
		});
		assertEquals(app.getString(R.string.toast_load_error), ShadowToast.getTextOfLatestToast());
		// The failing server is stopped and the API URL property is pointed back at the main
		// fixture server, so the order clicks below reach it.
		failing.stop(0);
		System.setProperty("qualeto.api.url", server.getBaseUrl());

		LinearLayout orders = (LinearLayout) activity.findViewById(R.id.orders);
		// The first order keeps newest-first with all 21 rows, while the second returns a fresh
		// page of twenty led by a different comment.
		orders.getChildAt(0).performClick();
		waitForComments(21, "Note 20");
		orders.getChildAt(1).performClick();
		waitForComments(20, "Trying this tonight.");

		// Item i5 has no comments, so the hint becomes visible and the adapter stays empty.
		open("i5");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(R.id.no_comment_hint).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, adapter().getCount());
	}

	@Test
	public void postedCommentShowsAndCountsReturn() throws Exception {
		login("dave@example.com", "secret4");
		open("i1");
		waitForComments(3, "Which river is the second one?");
		((EditText) activity.findViewById(R.id.comment_box)).setText("Lovely read");
		// The posted text becomes the first row and the count rises from three to four.
		activity.clickOnSend(null);
		waitForComments(4, "Lovely read");
		// Finishing sets the result intent that carries the comment counts back to the caller.
		activity.finish();
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(4, result.getLongExtra("numUsersCommentIt", 0));
		assertEquals(2, result.getLongExtra("numWeiboCommentIt", 0));
	}

	@Test
	public void receiverSearchAndPick() throws Exception {
		login("alice@example.com", "secret1");
		ReceiverListActivity receivers = Robolectric.buildActivity(ReceiverListActivity.class).setup().get();
		ListView receiverList = (ListView) receivers.findViewById(R.id.receiver_list);
		final ReceiverListAdapter adapter = (ReceiverListAdapter) receiverList.getAdapter();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return adapter.getCount() == 2;
			}
		});
		EditText searchBox = (EditText) receivers.findViewById(R.id.search_box);
		searchBox.setText("c");
		// The counts show that the search is case-sensitive and not only a prefix match: a
		// lowercase c matches no one, an uppercase C matches one receiver, and o matches both.
		assertEquals(0, adapter.getCount());
		searchBox.setText("C");
		assertEquals(1, adapter.getCount());
		assertEquals("Carol", adapter.getItem(0).getUser().getScreenName());
		searchBox.setText("o");
		assertEquals(2, adapter.getCount());
		searchBox.setText("C");
		// Picking the filtered row returns its screen name as the result and finishes the picker.
		shadowOf(receiverList).performItemClick(0);
		assertEquals("Carol", shadowOf(receivers).getResultIntent().getStringExtra("screenName"));
		assertTrue(receivers.isFinishing());
	}
}
