/*
 * Posts an item id to the server's article-view path in the background. Failures are only logged
 * as warnings, so the user never sees them. Start it with execute(String) so the id is set before
 * call runs.
 */
package com.qualeto.android.controller.task;

import android.content.Context;

import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

import roboguice.util.SafeAsyncTask;

/**
 * Tells the server that the login user viewed an item.
 */
public class RecordArticleViewTask extends SafeAsyncTask<Void> {
	private static final Logger logger = new Logger(RecordArticleViewTask.class);

	private Context context;
	private HttpHelper httpHelper;
	private String itemId;

	public RecordArticleViewTask(Context context, HttpHelper httpHelper) {
		this.context = context;
		this.httpHelper = httpHelper;
	}

	@Override
	public Void call() throws Exception {
		Map<String, Object> httpParams = new HashMap<String, Object>();
		httpParams.put("id", itemId);
		httpHelper.post("reader/article/view", httpParams);
		return null;
	}

	@Override
	protected void onException(Exception e) throws RuntimeException {
		logger.w("Fail to record the view of item " + itemId, e);
	}

	public void execute(String itemId) {
		// The id is stored before execute() because call() reads it later on the worker thread.
		this.itemId = itemId;
		execute();
	}
}
