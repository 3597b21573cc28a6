/*
 * Shows a pull-to-refresh list of reader items, with a title, a hint view and optional sort
 * controls. The adapter is built in onCreate and attached to the injected list in onViewCreated.
 * onViewCreated also creates one LoadReaderItemsTask, which the list's pull-down and load-more
 * callbacks run with REFRESH or LOADMORE. Other code reaches the task, the adapter and the sort
 * views through getters, and updateSkins re-colours the list and its parent when the theme
 * changes.
 */
package com.qualeto.android.controller.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.SITE.app_EB7rWPsc.R;
import com.qualeto.android.controller.adapter.ItemInfoListBaseAdapter;
import com.qualeto.android.controller.task.LoadReaderItemsTask;
import com.qualeto.android.model.domain.LoadMode;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;

import roboguice.inject.InjectView;

public class ReaderListFragment extends ThemeRoboFragment {
	
	@Inject
	private ImageLoader imageLoader;

	@InjectView(R.id.title)
	private TextView title;
	@InjectView(R.id.no_like_items_hint)
	private TextView noLikeItemsHint;
	@InjectView(R.id.reader_list)
	private XListView readerList;
	@InjectView(R.id.sort_by)
	private ImageView sortBy;
	@InjectView(R.id.triangle)
	private ImageView triangle;
	
	private LoadReaderItemsTask loadReaderItemsTask;
	
	private ItemInfoListBaseAdapter readerListAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once per fragment instance, before any view exists, so getReaderListAdapter is
		// non-null right after onCreate and a recreated view reuses the same adapter and its data.
		readerListAdapter = new ItemInfoListBaseAdapter(getActivity(), imageLoader);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reader_list, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Must stay first: RoboFragment fills the @InjectView fields here, and readerList is used
		// on the next lines.
		super.onViewCreated(view, savedInstanceState);
		readerList.setAdapter(readerListAdapter);
		// The task is handed the list and the hint view, so it can only be built once views are
		// injected.
		loadReaderItemsTask = new LoadReaderItemsTask(getActivity(), readerList, noLikeItemsHint);
		// Both listeners share the one task; the LoadMode argument is the only difference between
		// a pull-down refresh and a scroll-to-end load.
		readerList.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadReaderItemsTask.execute(LoadMode.REFRESH);
			}
		});
		readerList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadReaderItemsTask.execute(LoadMode.LOADMORE);
			}
		});
	}
	
	/**
	 * Views are injected only in onViewCreated, so setTitle, setSortable and the view getters need
	 * the view to exist first.
	 */
	public void setTitle(String name) {
		title.setText(name);
	}

	public LoadReaderItemsTask getLoadReaderItemsTask() {
		return loadReaderItemsTask;
	}

	public ItemInfoListBaseAdapter getReaderListAdapter() {
		return readerListAdapter;
	}
	
	public void setSortable(boolean sortable) {
		// INVISIBLE rather than GONE keeps the space of both controls reserved, so the layout does
		// not shift when sorting is toggled.
		triangle.setVisibility(sortable? View.VISIBLE : View.INVISIBLE);
		sortBy.setVisibility(sortable? View.VISIBLE : View.INVISIBLE);
	}

	public ImageView getTriangle() {
		return triangle;
	}

	public ImageView getSortBy() {
		return sortBy;
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		readerList.updateSkins(skinMode);
		// The list's parent container gets one of the two colours, picked by skinMode, and
		// notifyDataSetChanged makes the rows redraw with the new skin.
		Utils.updateViewBackgroundResource((View) readerList.getParent(), R.color.list_bg_color, R.color.color_6, skinMode);
		readerListAdapter.notifyDataSetChanged();
	}
}
