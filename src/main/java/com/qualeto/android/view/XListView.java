/*
 * Adds pull-to-refresh and load-more to a ListView. onTouchEvent grows a collapsed header as the
 * finger drags down from the top, and on release past a threshold sets refreshing and calls the
 * refresh listener; scrolling to the end or tapping the footer sets loadingMore and calls the
 * load-more listener. Each flag blocks repeats until the caller reports completion through
 * onRefreshComplete or onLoadMoreComplete, so a caller that never reports gets no further refresh
 * or load.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.util.Utils;

/**
 * A list with a pull-to-refresh header and a load-more footer. Both are added before any adapter,
 * so the adapter the list holds is a HeaderViewListAdapter around the one set.
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {
	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	private final LinearLayout header;
	private final TextView headerHint;
	private final TextView headerTime;
	private final TextView footer;
	private final int headerHeight;
	private OnRefreshListener onRefreshListener;
	private OnLoadMoreListener onLoadMoreListener;
	private boolean pullLoadEnabled;
	private boolean refreshing;
	private boolean loadingMore;
	private float lastY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Sixty density-independent pixels in screen pixels, e.g. 120 at density 2; it is both the
		// release threshold and the height held while refreshing.
		headerHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		// The list measures a header of no fixed height by its content, so the content's height
		// is what the pull changes.
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		headerHint = new TextView(context);
		headerTime = new TextView(context);
		header.addView(headerHint);
		header.addView(headerTime);
		// The wrapper takes the list's layout params, leaving header free to hold the LinearLayout
		// params whose height setHeaderVisibleHeight changes.
		LinearLayout headerWrapper = new LinearLayout(context);
		headerWrapper.addView(header);
		// Collapsed from the start, so nothing shows until a pull.
		setHeaderVisibleHeight(0);
		addHeaderView(headerWrapper, null, false);
		footer = new TextView(context);
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(0, headerHeight / 4, 0, headerHeight / 4);
		footer.setText(R.string.load_more);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		// The footer stays hidden and load-more stays off until the caller enables it.
		enablePullLoad(false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.onLoadMoreListener = onLoadMoreListener;
	}

	private int headerVisibleHeight() {
		return header.getLayoutParams() == null ? 0 : header.getLayoutParams().height;
	}

	private void setHeaderVisibleHeight(int height) {
		// Negative heights clamp to zero, so dragging back up past the top just closes the header.
		header.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Math.max(height, 0)));
	}

	/** The header has no height while hidden, so the first row may lie at the top too. */
	private boolean isAtTop() {
		// An empty list counts as at the top; otherwise the first child must not be scrolled above
		// the top padding.
		return getChildCount() == 0 || (getFirstVisiblePosition() <= getHeaderViewsCount() && getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (!refreshing && isAtTop() && (headerVisibleHeight() > 0 || deltaY > 0)) {
				// Dividing by 1.8 adds drag resistance: a 90 pixel move grows the header by 50, so
				// a 120 pixel threshold takes 216 pixels of finger travel.
				setHeaderVisibleHeight((int) (headerVisibleHeight() + deltaY / 1.8f));
				headerHint.setText(headerVisibleHeight() >= headerHeight ? R.string.release_to_refresh : R.string.pull_to_refresh);
				setSelection(0);
				// Returning true keeps the list from scrolling while the header follows the
				// finger.
				return true;
			}
			break;
		// Any other action, such as up or cancel, ends the pull: past the threshold with a
		// listener it starts a refresh and holds the header open, otherwise it closes the header.
		default:
			if (!refreshing && headerVisibleHeight() >= headerHeight && onRefreshListener != null) {
				refreshing = true;
				headerHint.setText(R.string.loading);
				setHeaderVisibleHeight(headerHeight);
				onRefreshListener.onRefresh();
			} else if (!refreshing) {
				setHeaderVisibleHeight(0);
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Reaching the end of the list loads more.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() >= getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	private void startLoadMore() {
		if (pullLoadEnabled && !loadingMore && onLoadMoreListener != null) {
			loadingMore = true;
			footer.setText(R.string.loading);
			onLoadMoreListener.onLoadMore();
		}
	}

	public void enablePullLoad(boolean enable) {
		pullLoadEnabled = enable;
		footer.setVisibility(enable ? VISIBLE : GONE);
	}

	public void onRefreshComplete() {
		refreshing = false;
		setHeaderVisibleHeight(0);
	}

	public void onLoadMoreComplete() {
		loadingMore = false;
		footer.setText(R.string.load_more);
	}

	public void setRefreshTime(long timeInMs) {
		headerTime.setText(getContext().getString(R.string.last_refresh_time,
				timeInMs == 0 ? "-" : DateFormat.format("yyyy-MM-dd kk:mm", timeInMs)));
	}

	public void updateSkins(SkinMode skinMode) {
		Utils.updateViewBackgroundResource(this, R.color.list_bg_color, R.color.color_6, skinMode);
		int textColor = getResources().getColor(skinMode == SkinMode.NIGHT ? R.color.color_12 : R.color.color_9);
		headerHint.setTextColor(textColor);
		headerTime.setTextColor(textColor);
		footer.setTextColor(textColor);
	}
}
