/*
 * The liked-items page of a user: it titles the top bar, supplies the article adapter, and opens
 * an article when one is tapped.
 */
package com.qualeto.android.controller.activity;

import android.view.View;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseArticleInfosAdapter;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileArticle;

public class UserLikeItemsActivity extends BaseUserLikeItemsActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void initTopbar() {
		topBar.setTitle(getString(R.string.liked_items));
	}

	@Override
	protected BaseArticleInfosAdapter getArticleInfosAdapter() {
		return new BaseArticleInfosAdapter(this, imageLoader);
	}

	@Override
	public void viewFullArticle(View view) {
		// The tag is the MobileArticle that BaseArticleInfosAdapter sets on the row's title, and
		// its item info opens the article with the default intent.
		startActivity(ArticleActivity.createDefaultIntent(this, new ArticleInfo(((MobileArticle) view.getTag()).getItemInfo())));
	}
}
