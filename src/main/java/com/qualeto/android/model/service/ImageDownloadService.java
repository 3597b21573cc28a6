/*
 * Replaces remote images in articles with locally cached files. submit records, per item id, the
 * article content (given, or read from the article cache file) and its pending image URLs, then
 * queues one prioritized task per new URL on a two-thread pool. Each task finds or fetches the
 * cached image file, points the page's image at it and rewrites the content while locking that
 * article. The task that finishes an article's last pending URL writes the content back if needed
 * and drops the entry; clean abandons queued and pending work.
 */
package com.qualeto.android.model.service;

import android.content.Context;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ProcessArticle;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.PriorityThreadPoolExecutor;
import com.qualeto.android.util.RunnableWithPriority;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

public class ImageDownloadService extends ThreadPoolService  {
	
	private static Logger logger = new Logger(ImageDownloadService.class);
	
	private PriorityThreadPoolExecutor<ImageDownloadRunnable> executor;
	/**
	 * Shared by submit, clean and the tasks; the compound check-then-update steps lock on the map
	 * itself.
	 */
	private Map<String, ProcessArticle> itemIdToProcessArticle;
	private int articleWebViewWidth;
	private FileHelper fileHelper;
	private String articleCacheFilename;
	private Context context;
	/**
	 * One flag for the whole service: each submit overwrites it, and tasks read it when they run,
	 * not when they were queued.
	 */
	private boolean allowNetwork;
	
	public ImageDownloadService(ExecutorManager executorManager, FileHelper fileHelper, int articleWebViewWidth, Context context) {
		super(executorManager);
		this.fileHelper = fileHelper;
		this.articleWebViewWidth = articleWebViewWidth;

		this.context = context;
		
		executor = new PriorityThreadPoolExecutor<ImageDownloadRunnable>(2);
		itemIdToProcessArticle = new ConcurrentHashMap<String, ProcessArticle>(new WeakHashMap<String, ProcessArticle>());
		articleCacheFilename = context.getString(R.string.path_article_filename);
	}

	@Override
	public ExecutorService getExecutor() {
		return executor;
	}
	
	/**
	 * Drops queued tasks, then empties every pending URL set so that running tasks find it empty
	 * when they finish and remove their article; with no task running, the map is cleared at once.
	 */
	public void clean() {
		executor.getQueue().clear();
		
		synchronized (itemIdToProcessArticle) {
			// imageUrls中全部删除，以便了断当前的下载
			for (Map.Entry<String, ProcessArticle> e : this.itemIdToProcessArticle.entrySet()) {
				e.getValue().getImageUrls().clear();
			}
		}
		
		if (executor.getActiveCount() == 0) {
			itemIdToProcessArticle.clear();
		}
	}
	
	public void submit(String itemId, String imageUrl, ArticlePage page) {
		// Wrapped in a mutable HashSet because the main submit removes already pending URLs from
		// the set it is given.
		submit(itemId, new HashSet<String>(Arrays.asList(imageUrl)), page, null, true);
	}
	
	/**
	 * @param itemId 文章对应的itemId
	 * @param imageUrls 要处理的图片地址
	 * @param page 对应的WebView界面
	 * @param content 文章内容，为null时从缓存文件读取
	 */
	public void submit(String itemId, Set<String> imageUrls, ArticlePage page, String content, boolean allowNetwork) {
		this.allowNetwork = allowNetwork;
		
		ProcessArticle processArticle;
		synchronized (itemIdToProcessArticle) {
			processArticle = itemIdToProcessArticle.get(itemId);
			// For a known article it adopts the newer page, drops URLs already pending and queues
			// only the rest. Example: with {a, b} pending and {b, c} given, the caller's set
			// becomes {c}, the pending set becomes {a, b, c}, and one task is queued for c.
			if (processArticle != null) {
				if (!processArticle.getPage().equals(page)) {
					processArticle.setPage(page);
				}
				
				imageUrls.removeAll(processArticle.getImageUrls()); // 去重
				// addAll is false when nothing new remains, so no task is queued.
				if (processArticle.getImageUrls().addAll(imageUrls)) {
					submit(itemId, imageUrls);
				}
				
				return;
			}
		}
		
		String articleContent;
		try {
			// With content null the article is read from the cache file named by itemId; if that
			// read fails, none of the URLs are processed.
			articleContent = content == null ? fileHelper.readAsString(Utils.filePath(articleCacheFilename, itemId)) : content;
		} catch (IOException e) {
			logger.e("Ignore process imageUrls: " + imageUrls + " because fail to read item content for itemId: " + itemId);
			return;
		}
		
		// The pending set is a copy that keeps the given order, so later changes to the caller's
		// set do not touch it.
		itemIdToProcessArticle.put(itemId, new ProcessArticle(page, articleContent, new LinkedHashSet<String>(imageUrls)));
		submit(itemId, imageUrls);
	}
	
	private void submit(String itemId, Set<String> imageUrls) {
		// Reserves a block of indexes from the pool's counter and hands them out in descending
		// order. Example: with the counter at 5 and three URLs, addAndGet gives 8 and the tasks
		// get orders 7, 6 and 5 in the set's iteration order.
		int index = executor.getIndex().addAndGet(imageUrls.size());
		
		for (String imageUrl : imageUrls) {
			executor.execute(new ImageDownloadRunnable(itemId, imageUrl, --index));
		}
	}

	private class ImageDownloadRunnable extends RunnableWithPriority<ImageDownloadRunnable> {
		private String itemId;
		private String remoteImageUrl;
		private int order;
		
		public ImageDownloadRunnable(String itemId, String remoteImageUrl, int order) {
			this.itemId = itemId;
			this.remoteImageUrl = remoteImageUrl;
			this.order = order;
		}
		
		@Override
		public void run() {
			ProcessArticle processArticle = itemIdToProcessArticle.get(itemId);
			boolean updated = false;
			
			// The content and the pending set hold the URL HTML-escaped; the unescaped form is
			// used for the cache file, the download and the page.
			String unescapedImageUrl = StringEscapeUtils.unescapeHtml(remoteImageUrl);
			
			try {
				File buffered = Utils.getImageCacheFile(context, unescapedImageUrl);
				if (!buffered.exists()) {
					// With networking off, an uncached image is skipped, and updated = true keeps
					// this task from writing the content back.
					if (allowNetwork) {
						Utils.copyURLToFile(new URL(unescapedImageUrl), buffered, 0, 10000);
					} else {
						// 不允许联网时跳过该图片，也不再回写内容
						updated = true;
						buffered = null;
					}
				}
				if (buffered != null) {
					synchronized (processArticle) {
						processArticle.getPage().replaceImageSrc(unescapedImageUrl, buffered.getAbsolutePath());
						
						// In the image paragraph whose link is this URL, this keeps everything up
						// to the src attribute and puts the local file path in place of the
						// default placeholder or http address. It adds a width equal to the web
						// view width in pixels, closes the tag, and drops the rest up to the
						// span's end.
						processArticle.setContent(processArticle.getContent().replaceAll(
								"(<p.+?class=\"wumii-image\">.+?href=\"" + Pattern.quote(remoteImageUrl) + "\").+?" +
								"(>.+?src=\")(" + Pattern.quote("images/default.png") + "|http.+?)(\")" +
								".+?/span>",
								"$1$2" + buffered.getAbsolutePath() + "$4 width=\"" + articleWebViewWidth + "px\"/>"));
					}
					// updated holds whether this write succeeded, so after a failed write the
					// finally block writes again if this was the last URL.
					updated = fileHelper.tryWrite(processArticle.getContent(), Utils.filePath(articleCacheFilename, itemId), false);
				}
			} catch (IOException e) {
				// 下载不了图片时直接替换为空
				processArticle.getPage().replaceImageSrc(unescapedImageUrl, "");
				// Marked updated so that this failure does not lead to a final write of the
				// content.
				updated = true;
				logger.e("Fail to update article content when replacing image url: " + unescapedImageUrl + " for itemId: " + itemId, e);
			} finally {
				synchronized (itemIdToProcessArticle) {
					processArticle.getImageUrls().remove(remoteImageUrl);
					// Finishes only when no URLs remain and the map still holds this same object
					// rather than one put there later, so a stale task cannot remove a newer
					// entry.
					if (processArticle.getImageUrls().size() == 0 && processArticle.equals(itemIdToProcessArticle.get(itemId))) {
						// 保证在同步内，即使多线程，也只有一个将会到达此处
						if (!updated) {
							try {
								fileHelper.write(processArticle.getContent(), Utils.filePath(articleCacheFilename, itemId), false);
							} catch (IOException e) {
								logger.e("Fail to update article content for itemId: " + itemId, e);
							}
						}

						itemIdToProcessArticle.remove(itemId);
						logger.i("Removed itemId: " + itemId + " from itemIdToProcessArticle, current size: " + itemIdToProcessArticle.size() + "." + 
								(processArticle.getPage().getItemId().equals(itemId) ? " Relative title: " + processArticle.getPage().getTitle() : ""));
					}
				}
			}
		}
		
		@Override
		public int compareTo(ImageDownloadRunnable another) {
			// Orders larger values first, so a later submission, which holds higher indexes, comes
			// ahead of earlier ones, and within one submission the first URL comes first.
			return another.order - this.order;
		}
	}
}
