/*
 * Loads comments page by page from a given url into a CommentListAdapter wrapped in the
 * XListView's header adapter. page counts loaded pages from 0. Each success replaces the list
 * (page 0) or appends to it, stores total, switches pull-to-load and the empty hint, then advances
 * page. Each execute cancels any running load first. execute(Order) restarts at page 0 only when
 * the order changes, and execute(true) reloads from page 0.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentListAdapter;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.XListView;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public class LoadCommentsTask <T extends CommentListAdapter<U>,U> extends QualetoAsyncTask<JsonNode>{
	private static final int PAGE_SIZE =20;
	
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;
	
	private XListView listView;
	private String url;
	private int page;
	/**
	 * Server-reported comment count, which callers may adjust locally through updateTotalBy
	 * between loads.
	 */
	private long total;
	private TypeReference<List<U>> commentDetailsType;
	private TextView noCommentHint;
	
	private boolean refresh;
	private Order ord;

	public LoadCommentsTask(Context context, String url, XListView listView, TextView noCommentHint, TypeReference<List<U>> commentDetailsType) {
		super(context);
		this.url = url;
		this.listView = listView;
		this.noCommentHint = noCommentHint;
		this.commentDetailsType = commentDetailsType;
	}
	
	@Override
	public JsonNode call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("ord", ord);
	    httpParams.put("page", page);
	    httpParams.put("num", PAGE_SIZE);
	    return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode rootNode) throws Exception {
		List<U> commentDetails = jacksonMapper.fromJson(rootNode, commentDetailsType, "comments");
		((CommentListAdapter<U>) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).setCommentList(commentDetails, !refresh);
		total = jacksonMapper.fromJson(rootNode, Long.class, "total");
		// Pull-to-load stays on while comments remain: with total 45, page 1 and 20 new comments,
		// 20 + 20 = 40 < 45 keeps it on; on page 2 with 5 comments, 40 + 5 = 45 turns it off.
		listView.enablePullLoad(total > page * PAGE_SIZE + commentDetails.size());
		noCommentHint.setVisibility(total == 0 ? View.VISIBLE:View.GONE);
		// page advances only on success, so a failed load retries the same page next time.
		page++;
	}
	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		// A load failure only shows a toast; the list keeps what it had.
		ToastUtil.show(context, R.string.toast_load_error, Toast.LENGTH_SHORT);
	}
	@Override
	protected void onFinally() throws RuntimeException {
		// refresh is set when the request starts, so a failure ends the same kind of load.
		if(refresh){
			listView.onRefreshComplete();
			listView.setSelection(0);
		}else{
			listView.onLoadMoreComplete();
		}
	}
	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}
	public long getTotal() {
		return total;
	}
	/**
	 * Lets the screen adjust the count, for example by +1 after posting a comment, without
	 * reloading the list.
	 */
	public void updateTotalBy(int diff){
		this.total+=diff;
	}
	public Order getOrd() {
		return ord;
	}
	@Override
	public void execute(){
		try{
			// Any running load is stopped first; if cancel throws UnsupportedOperationException,
			// it is ignored so the new load still starts.
			cancel(true);
		}catch(UnsupportedOperationException e){
		}
		// Whether this is a refresh is fixed from page before the request starts.
		refresh = page == 0;
		super.execute();
	}
	public void execute(Order ord){
		// Choosing the same order again sends no request.
		if(this.ord != ord){
			this.ord = ord;
			page = 0;
			execute();
		}
	}
	public void execute(boolean forceUpdate){
		if(forceUpdate){
			// Without forceUpdate, the load continues from the current page, which is a load-more.
			this.page = 0;
		}
		execute();
	}
}
