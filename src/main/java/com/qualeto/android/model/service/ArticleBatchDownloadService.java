/*
 * Queues background downloads of a batch of articles. preload gives the item ids to one
 * BatchLoadArticlesTask, together with the helpers, mapper, display metrics and the two cache file
 * names taken at construction. The task runs on this service's own three-thread pool, and only
 * while connected over wifi.
 */
package com.qualeto.android.model.service;

import android.util.DisplayMetrics;

import com.qualeto.android.controller.task.BatchLoadArticlesTask;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.model.service.JacksonMapper;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ArticleBatchDownloadService extends ThreadPoolService {
	private static final Logger logger = new Logger(ArticleBatchDownloadService.class);
	
	private NetworkHelper networkHelper;
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private DisplayMetrics displayMetrics;
	
	private ExecutorService executor;
	
	private String articleCacheFilename;
	private String articleImageIdsCacheFilename;

	public ArticleBatchDownloadService(ExecutorManager executorManager, NetworkHelper networkHelper, HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, String articleCacheFilename, String articleImageIdsCacheFilename) {
		super(executorManager);
		this.networkHelper = networkHelper;
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.articleCacheFilename = articleCacheFilename;
		this.articleImageIdsCacheFilename = articleImageIdsCacheFilename;
		
		// A fixed pool of three threads, so at most three batch tasks run at once and further
		// preload calls wait in the pool's queue.
		executor = Executors.newFixedThreadPool(3);
	}

	/**
	 * Exposes the same pool that preload submits to, through the method ThreadPoolService
	 * declares.
	 */
	@Override
	public ExecutorService getExecutor() {
		return executor;
	}

	public void preload(List<String> itemIds) {
		// Without wifi the request is dropped, not deferred: only a warning is logged and the ids
		// are not kept for later.
		if (!networkHelper.isWifiConnected()) {
			logger.w("Preload articles only available in wifi network.");
		} else {
			// Each call makes one task for the whole id list; the pool runs the object that
			// future() returns.
			executor.execute(
					new BatchLoadArticlesTask(
							httpHelper, fileHelper, jacksonMapper, displayMetrics, articleCacheFilename, articleImageIdsCacheFilename, itemIds
							).future());
		}
	}
}
