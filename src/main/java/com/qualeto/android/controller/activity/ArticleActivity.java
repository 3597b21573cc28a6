/*
 * Article screen for this app. It refreshes comment counts when the comment screen returns OK,
 * hides the weixin share icons when no weixin app id is set, and builds its launch intent with the
 * article in the "articleInfo" extra.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;

import com.qualeto.android.SITE.app_EB7rWPsc.R;
import com.qualeto.android.model.domain.ArticleInfo;

import org.apache.commons.lang.StringUtils;

public class ArticleActivity extends BaseArticleActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case R.id.request_code_comment_fragment_activity:
					// Missing extras default to 0. The like state and like count are kept from
					// articleInfo, so only the comment counts change.
					long numUsersCommentIt = data.getLongExtra("numUsersCommentIt", 0);
					long numWeiboCommentIt = data.getLongExtra("numWeiboCommentIt", 0);

					updateArticleInfoAndDisplay(articleInfo.isLikedByLoginUser(),
							articleInfo.getNumUsersLikeIt(),
							numUsersCommentIt,
							numWeiboCommentIt);

					// Reads the comment total back from articleInfo, so this line must run after
					// updateArticleInfoAndDisplay.
					articlePage.updateCommentsCount(articleInfo.getItemId(), String.valueOf(articleInfo.getNumComments()));
					break;
			}
		}
	}

    @Override
    protected boolean shouldOmitShareItem(int iconResourceId) {
        // Only these two icons depend on weixinAppId. A null or empty id omits both.
        return (iconResourceId == R.drawable.share_weixin
                || iconResourceId == R.drawable.share_pengyouquan)
                && StringUtils.isEmpty(weixinAppId);
    }

    public static Intent createDefaultIntent(Context context, ArticleInfo articleInfo) {
		Intent intent = new Intent(context, ArticleActivity.class);
		intent.putExtra("articleInfo", articleInfo);
		return intent;
	}
}
