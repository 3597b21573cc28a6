/*
 * Runs one page request for each execute(mode), with the mode choosing the page number. onSuccess
 * parses the items into the wrapped ItemInfoListBaseAdapter, advances the page counter, turns
 * pull-to-load-more on or off against the server's total and shows or hides the empty hint.
 * onFinally ends the list's refresh or load-more state to match the mode.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * Loads the login user's liked items, newest first, a page at a time: REFRESH replaces the list,
 * LOADMORE appends the next page.
 */
public class LoadReaderItemsTask extends QualetoAsyncTask<JsonNode> {
	private static final int PAGE_SIZE = 20;

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;

	private XListView listView;
	private TextView noItemsHint;
	private LoadMode mode;
	/**
	 * The page for the next LOADMORE. A REFRESH loads page 0 and then sets this to 1.
	 */
	private int nextPage;

	public LoadReaderItemsTask(Activity activity, XListView listView, TextView noItemsHint) {
		super(activity);
		this.listView = listView;
		this.noItemsHint = noItemsHint;
	}

	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		// Example: after a refresh and one load-more, nextPage is 2, so the next LOADMORE asks for
		// page 2.
		httpParams.put("page", mode == LoadMode.REFRESH ? 0 : nextPage);
		httpParams.put("num", PAGE_SIZE);
		return httpHelper.get("reader/liked/get", httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		List<MobileItemInfo> itemInfos = jacksonMapper.fromJson(result, new TypeReference<List<MobileItemInfo>>() {
		}, "itemInfos");
		long total = result.get("total").asLong();
		// The XListView wraps its adapter together with the header views, so it is unwrapped here.
		// The list must hold an ItemInfoListBaseAdapter.
		ItemInfoListBaseAdapter adapter = (ItemInfoListBaseAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		adapter.setCommentList(itemInfos, mode == LoadMode.LOADMORE);
		nextPage = mode == LoadMode.REFRESH ? 1 : nextPage + 1;
		// Example: with total 45, page 0 gives 20 rows and loading more stays on. Pages 1 and 2
		// bring the count to 45, and loading more is then turned off.
		listView.enablePullLoad(adapter.getCount() < total);
		noItemsHint.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void onFinally() throws RuntimeException {
		// Also runs after a failure, so the list leaves its loading state in that case as well.
		if (mode == LoadMode.REFRESH) {
			listView.onRefreshComplete();
		} else {
			listView.onLoadMoreComplete();
		}
	}

	public void execute(LoadMode mode) {
		// The mode is set before execute because call reads it on the worker thread.
		this.mode = mode;
		execute();
	}
}
