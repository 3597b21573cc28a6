/*
 * Fetches an article's like and comment counts from "reader/article/info/v3" as a raw JSON string.
 * The string is passed to the ArticlePage, and the parsed values are pushed to a
 * BaseArticleActivity. The response and the activity can arrive in either order: onSuccess stores
 * the parsed info, updateArticleInfoOnSucceed stores the activity, and whichever comes second
 * triggers the display. cancel clears the article, the activity and the parsed info together.
 */
package com.qualeto.android.controller.task;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.google.inject.Inject;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class LoadArticleInfoTask extends RoboAsyncTask<String> {

	private static final Logger logger = new Logger(LoadArticleInfoTask.class);
	@Inject
	private BaseUserService userService;
	@Inject
	private HttpHelper httpHelper;
	
	private ArticleInfo articleInfo;
	private JSONObject commentsInfo;
	private BaseArticleActivity activity;
	private ArticlePage page;
	private Task<String> innerTask;

	public LoadArticleInfoTask(Context context, ArticlePage page) {
		super(context);
		this.page = page;
	}

	@Override
	public String call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", articleInfo.getItemId());
		return httpHelper.getAsString("reader/article/info/v3", httpParams);
	}

	@Override
	protected void onSuccess(String infoString) throws Exception {
		// Parsed first, so malformed JSON throws before the page or the activity sees anything.
		commentsInfo = new JSONObject(infoString);
		page.setArticleInfo(articleInfo.getItemId(), infoString);
		doUpdateArticleInfo();
	}

	public void updateArticleInfoOnSucceed(BaseArticleActivity activity){
		this.activity = activity;
		// The display is triggered here only if the response has already arrived; otherwise
		// onSuccess triggers it later.
		if(commentsInfo !=null){
			doUpdateArticleInfo();
		}
	}
	private void doUpdateArticleInfo(){
		// Without an activity, nothing is shown yet; commentsInfo is kept until
		// updateArticleInfoOnSucceed supplies one.
		if(activity != null){
			try{
				activity.updateArticleInfoAndDisplay(
						commentsInfo.getBoolean("isLikedByLoginUser"),
						commentsInfo.getLong("likeCount"),
						commentsInfo.getLong("commentCount"),
						commentsInfo.getLong("weiboCommentCount"));
			}catch(JSONException e){
				// A missing or mistyped key is routed through onException, which logs it because
				// it is neither an authentication nor a network error.
				onException(e);
			}
		}
		
	}
	public void execute(ArticleInfo info){
		this.articleInfo = info;
		execute();
	}
	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		if (e instanceof HttpHelper.AuthenticationException) {
			// An authentication failure marks the stored user info invalid and sends the user to
			// log in, using the activity registered with this task.
			userService.markUserInfoInvalid();
			Utils.reLogin(activity);
		} else if (e instanceof NetworkErrorException) {

		} else {
			logger.e(e);
		}
	}
	@Override
	protected Task<String> newTask() {
		// Returns one cached Task for every call, like the article content task.
		if(innerTask == null){
			innerTask = super.newTask();
		}
		return innerTask;
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		try{
			return super.cancel(mayInterruptIfRunning);
		}finally{
			// All three fields are cleared in finally, so a later response or activity cannot
			// display info for a cancelled article.
			articleInfo = null;
			activity = null;
			commentsInfo = null;
		}
	}
}
