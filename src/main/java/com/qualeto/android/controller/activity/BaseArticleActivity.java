/*
 * Displays one article in a page view obtained from an ArticlePageFactory, above a bottom bar
 * showing like and comment counts. onCreate reads the article, draws the counts, starts loading
 * the content and records a view. New counts come in through updateArticleInfoAndDisplay, which
 * stores them in articleInfo and redraws them with display. Subclasses can hide share-menu items
 * through shouldOmitShareItem. onDestroy cancels the content load, detaches the page and calls the
 * factory's destroy.
 */
package com.qualeto.android.controller.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.LikeArticleTask;
import com.qualeto.android.controller.task.LoadArticleContentTask;
import com.qualeto.android.controller.task.LoadArticleImagesTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.android.view.ShareMenu;
import com.qualeto.android.view.TopBar;

/**
 * An article ("articleInfo" extra): its page, and a bottom bar to like it, read its comments and
 * share it.
 */
public abstract class BaseArticleActivity extends TrackedRoboActivity {
	@Inject
	private ArticlePageFactory articlePageFactory;
	@Inject
	private RecordArticleViewTask recordArticleViewTask;
	@Inject
	private TopBar topBar;

	protected ArticleInfo articleInfo;
	protected ArticlePage articlePage;
	/**
	 * Filled in onCreate from the WEIXIN_APP_ID key of the application's manifest meta-data; it is
	 * not used in this class.
	 */
	protected String weixinAppId;
	private LoadArticleContentTask loadArticleContentTask;
	private TextView like;
	private TextView comments;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);
		// onSaveInstanceState writes the article under the same "articleInfo" key, so a recreated
		// activity keeps any counts updated since launch.
		articleInfo = getExtras(savedInstanceState).getParcelable("articleInfo");
		try {
			weixinAppId = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString("WEIXIN_APP_ID");
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		topBar.setTitle(articleInfo.getTitle());
		like = (TextView) findViewById(R.id.like);
		comments = (TextView) findViewById(R.id.comments);
		articlePage = articlePageFactory.get();
		((ViewGroup) findViewById(R.id.article_container)).addView(articlePage);
		articlePage.setOnImageClickListener(new ArticlePage.OnImageClickListener() {
			@Override
			public void onImageClick(String imageId) {
				// Each image tap starts a fresh task with the article and the tapped image's id.
				new LoadArticleImagesTask(BaseArticleActivity.this).execute(articleInfo, imageId);
			}
		});
		// Counts from the passed-in article are drawn before any loading starts, so the bar is
		// filled at once.
		display();
		loadArticleContentTask = new LoadArticleContentTask(this, articlePage);
		loadArticleContentTask.execute(articleInfo);
		loadArticleContentTask.updateArticleInfo(this);
		recordArticleViewTask.execute(articleInfo.getItemId());
	}

	public View getLike() {
		return like;
	}

	/**
	 * Overwrites the like flag and the three counters in place, then redraws the bar.
	 */
	public void updateArticleInfoAndDisplay(boolean liked, long numUsersLikeIt, long numUsersCommentIt, long numWeiboCommentIt) {
		articleInfo.setLikedByLoginUser(liked);
		articleInfo.setNumUsersLikeIt(numUsersLikeIt);
		articleInfo.setNumUsersCommentIt(numUsersCommentIt);
		articleInfo.setNumWeiboCommentIt(numWeiboCommentIt);
		display();
	}

	private void display() {
		// The like string resource depends on whether the login user liked the article, and either
		// one is formatted with the like count.
		like.setText(getString(articleInfo.isLikedByLoginUser() ? R.string.num_liked : R.string.num_likes, articleInfo.getNumUsersLikeIt()));
		comments.setText(getString(R.string.num_comments, articleInfo.getNumComments()));
	}

	public void clickOnLike(View view) {
		// A new task is created for each tap.
		new LikeArticleTask(this, articlePage, articleInfo).execute();
	}

	public void clickOnComments(View view) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("articleInfo", articleInfo);
		Utils.startActivityForResult(this, R.string.uri_comment_component, bundle, R.id.request_code_comment_fragment_activity);
	}

	public void clickOnShare(View view) {
		new ShareMenu(this) {
			@Override
			protected boolean shouldShow(int iconResourceId) {
				// Inverts the subclass hook: an item is shown unless shouldOmitShareItem returns
				// true for its icon.
				return !shouldOmitShareItem(iconResourceId);
			}
		}.show(articleInfo);
	}

	/**
	 * Hook for subclasses; by default no share item is omitted.
	 */
	protected boolean shouldOmitShareItem(int iconResourceId) {
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The article is stored before super so that the saved state includes it.
		outState.putParcelable("articleInfo", articleInfo);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		articlePage.updateSkins(skinMode);
		// The bottom bar takes one of two background colors depending on the skin mode.
		Utils.updateViewBackgroundResource(findViewById(R.id.bottom_bar), R.color.list_bg_color, R.color.color_6, skinMode);
	}

	@Override
	protected void onDestroy() {
		// An UnsupportedOperationException from cancel is ignored so that the page is still
		// detached from its parent and the factory's destroy still runs.
		try {
			loadArticleContentTask.cancel(true);
		} catch (UnsupportedOperationException e) {
		}
		((ViewGroup) articlePage.getParent()).removeView(articlePage);
		articlePageFactory.destroy();
		super.onDestroy();
	}
}
