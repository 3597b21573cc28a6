/*
 * List adapter for one user's liked articles, drawn in the update-info row layout. Each row shows
 * the item image, the user's name and the article title, and the comment line is hidden; the
 * article list is replaced or extended by callers, and each change redraws the list.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileUser;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles a user liked: who liked it (clickOnUser with the screen name as tag) and the title
 * (viewFullArticle with the article as tag).
 */
public class BaseArticleInfosAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	private List<MobileArticle> articles = new ArrayList<MobileArticle>();
	private MobileUser mobileUser;
	/**
	 * Only stored and returned here; drawing does not use it.
	 */
	private Long maxActionTimeInMs;
	/**
	 * False by default, so rows pass a null URL to displayItemImage until
	 * setImageDisplayPolicy(true) is called.
	 */
	private boolean loadImages;

	public BaseArticleInfosAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	public void setArticles(List<MobileArticle> articles) {
		// Keeps the caller's list itself, so a later addArticles appends into that same list.
		this.articles = articles;
		notifyDataSetChanged();
	}

	public void addArticles(List<MobileArticle> articles) {
		this.articles.addAll(articles);
		notifyDataSetChanged();
	}

	public void setMobileUser(MobileUser mobileUser) {
		this.mobileUser = mobileUser;
	}

	public Long getMaxActionTimeInMs() {
		return maxActionTimeInMs;
	}

	public void setMaxActionTimeInMs(Long maxActionTimeInMs) {
		this.maxActionTimeInMs = maxActionTimeInMs;
	}

	public void setImageDisplayPolicy(boolean loadImages) {
		this.loadImages = loadImages;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public MobileArticle getItem(int position) {
		return articles.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, and every view they show is set again below,
		// including the hidden comment.
		View row = convertView != null ? convertView : View.inflate(context, R.layout.item_update_info, null);
		MobileArticle article = getItem(position);
		imageLoader.displayItemImage(loadImages ? article.getItemInfo().getImageUrl() : null, (ImageView) row.findViewById(R.id.avatar));
		TextView who = (TextView) row.findViewById(R.id.user_name);
		// mobileUser must be set before rows are drawn. Every row shows that same user, whose
		// likes these are.
		who.setText(mobileUser.getScreenName());
		who.setTag(mobileUser.getScreenName());
		TextView title = (TextView) row.findViewById(R.id.article_title);
		title.setText(article.getItemInfo().getItem().getTitle());
		title.setTag(article);
		// The color is picked on every draw from the loader's day mode, so a skin change shows
		// after the list is redrawn.
		title.setTextColor(context.getResources().getColor(imageLoader.isDayMode() ? R.color.color_6 : R.color.color_12));
		row.findViewById(R.id.comment).setVisibility(View.GONE);
		return row;
	}
}
