/*
 * Generic list state shared by the comment-style adapters. Subclasses draw the rows, and this
 * class keeps the items, their count and position-based ids.
 */
package com.qualeto.android.controller.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of comments that a page either replaces or extends.
 */
public abstract class CommentListAdapter<U> extends BaseAdapter {
	private List<U> comments = new ArrayList<U>();

	public void setCommentList(List<U> commentList, boolean append) {
		if (!append) {
			// Without append the old items are dropped. With append, the page goes after them: 20
			// rows followed by a page of 20 gives 40.
			comments = new ArrayList<U>();
		}
		comments.addAll(commentList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public U getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
