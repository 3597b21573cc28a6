/*
 * Draws CommentListAdapter's comment details into the comment row layout. Each row shows the
 * author's avatar and screen name, the comment text colored for the day or night skin, and a heart
 * with the like count.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

/**
 * Comment rows: the author, the text and the like count.
 */
public class CommentDetailListAdapter extends CommentListAdapter<MobileCommentDetail> {
	private Context context;
	private ImageLoader imageLoader;

	public CommentDetailListAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Every view used is set on each draw, so nothing carries over from a recycled row.
		View row = convertView != null ? convertView : View.inflate(context, R.layout.item_comment, null);
		MobileCommentDetail detail = getItem(position);
		imageLoader.displayAvatar(detail.getComment().getUser().getImageId(), (ImageView) row.findViewById(R.id.avatar));
		((TextView) row.findViewById(R.id.user_name)).setText(detail.getComment().getUser().getScreenName());
		TextView content = (TextView) row.findViewById(R.id.content);
		content.setText(detail.getComment().getContent());
		content.setTextColor(context.getResources().getColor(imageLoader.isDayMode() ? R.color.color_6 : R.color.color_12));
		((TextView) row.findViewById(R.id.like_count)).setText("\u2665 " + detail.getLikeCount());
		return row;
	}
}
