/*
 * Toggles the like state of an article. While the request runs, the like control plays a fade
 * animation. On success the page and activity show the flipped state with the like count moved by
 * one, and onFinally stops the animation and drops the page reference.
 */
package com.qualeto.android.controller.task;

import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.view.ArticlePage;

import org.apache.commons.lang.BooleanUtils;

public class LikeArticleTask extends BaseLikeItemTask {

	private ArticlePage page;
	
	public LikeArticleTask(BaseArticleActivity context, ArticlePage page, ArticleInfo info) {
		super(context, info);
		this.page = page;
	}
	
	@Override
	protected void onPreExecute() throws Exception {
		((BaseArticleActivity)context).getLike().startAnimation(AnimationUtils.loadAnimation(context, R.anim.fade_in_fade_out));
	}
	
	@Override
	protected void onSuccess(Void t) throws Exception {
		// info still holds the state from before the toggle, so the new state is its negation:
		// unliked with 10 likes shows liked with 11, and liked with 10 shows unliked with 9.
		boolean liked = !info.isLikedByLoginUser();
		page.updateLikeState(liked);
		((BaseArticleActivity)context).updateArticleInfoAndDisplay(liked, info.getNumUsersLikeIt() + BooleanUtils.toInteger(liked, 1, -1),  info.getNumUsersCommentIt(), info.getNumWeiboCommentIt());
		if(liked){
			ToastUtil.show(context, R.string.like_article_hint, Toast.LENGTH_SHORT);
		}
	}
	
	@Override
	protected void onFinally() throws RuntimeException {
		super.onFinally();
		((BaseArticleActivity)context).getLike().clearAnimation();
		page = null;
	}
}
