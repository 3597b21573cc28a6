/*
 * Background task that switches the login user's like on an article's item. It posts the item id
 * to the like or the unlike endpoint, chosen from the info's current liked state.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Likes the item, or unlikes it when the login user likes it already.
 */
public class BaseLikeItemTask extends QualetoAsyncTask<Void> {
	@Inject
	private HttpHelper httpHelper;

	/**
	 * Read when call runs, so the liked flag must still hold the state from before the switch.
	 */
	protected ArticleInfo info;

	public BaseLikeItemTask(Context context, ArticleInfo info) {
		super(context);
		this.info = info;
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", info.getItemId());
		// A liked item goes to unlike and any other goes to like; the server's answer is ignored.
		httpHelper.post(info.isLikedByLoginUser() ? "reader/article/unlike" : "reader/article/like", httpParams);
		return null;
	}
}
