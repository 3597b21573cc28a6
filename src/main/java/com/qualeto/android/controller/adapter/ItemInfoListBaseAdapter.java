/*
 * Shows items in the comment row layout with the author name hidden. The item picture fills the
 * avatar slot, the title fills the content slot colored for the skin, and the like count follows;
 * each row opens its item's article through ArticleActivity's default intent.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileItemInfo;

/**
 * Rows of items: the picture and the title; a tap opens the article.
 */
public class ItemInfoListBaseAdapter extends CommentListAdapter<MobileItemInfo> {
	private Context context;
	private ImageLoader imageLoader;

	public ItemInfoListBaseAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : View.inflate(context, R.layout.item_comment, null);
		// Final so the click listener below opens the item from this draw.
		final MobileItemInfo info = getItem(position);
		imageLoader.displayItemImage(info.getImageUrl(), (ImageView) row.findViewById(R.id.avatar));
		// Hidden on every draw, because the same layout is used by adapters that show the name.
		row.findViewById(R.id.user_name).setVisibility(View.GONE);
		TextView title = (TextView) row.findViewById(R.id.content);
		title.setText(info.getItem().getTitle());
		title.setTextColor(context.getResources().getColor(imageLoader.isDayMode() ? R.color.color_6 : R.color.color_12));
		((TextView) row.findViewById(R.id.like_count)).setText("\u2665 " + info.getLikeCount());
		// A new listener is set on each draw, replacing the one on a recycled row. This way a tap
		// opens this row's item and not the item the row showed before.
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(ArticleActivity.createDefaultIntent(context, new ArticleInfo(info)));
			}
		});
		return row;
	}
}
