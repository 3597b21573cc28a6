/*
 * Fetches and caches article contents for a list of item ids in the background. call first reads
 * each id's cached content file and collects the ids that have no cached content. It then requests
 * only those ids in one batch call, rewrites image sizes in each returned content for the screen
 * width, and writes the content and its big-image id list to per-item files. The ids come from the
 * seven-argument constructor or setItemIds and must be set before the task runs.
 */
package com.qualeto.android.controller.task;

import android.util.DisplayMetrics;

import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

import roboguice.util.SafeAsyncTask;

public class BatchLoadArticlesTask extends SafeAsyncTask<Void>{

	private static final Logger logger = new Logger(BatchLoadArticlesTask.class);
	
	private HttpHelper httpHelper;
	private FileHelper fileHelper;
	private JacksonMapper jacksonMapper;
	private DisplayMetrics displayMetrics;
	private String articleCacheFilename;
	private String articleImageIdsCacheFilename;
	private List<String> itemIds;
	private TypeReference<LinkedHashMap<String, MobileItemContent>> typeRef;
	
	public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, String articleCacheFilename, String articleImageIdsCacheFilename){
		this.httpHelper = httpHelper;
		this.fileHelper = fileHelper;
		this.jacksonMapper = jacksonMapper;
		this.displayMetrics = displayMetrics;
		this.articleCacheFilename = articleCacheFilename;
		this.articleImageIdsCacheFilename = articleImageIdsCacheFilename;
		// Built once as an anonymous subclass so Jackson gets the full generic map type;
		// LinkedHashMap keeps the entries in response order.
		this.typeRef = new TypeReference<LinkedHashMap<String, MobileItemContent>>() {};
	}
	
	public BatchLoadArticlesTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper, DisplayMetrics displayMetrics, String articleCacheFilename, String articleImageIdsCacheFilename, List<String> itemIds) {
		this(httpHelper, fileHelper, jacksonMapper, displayMetrics, articleCacheFilename, articleImageIdsCacheFilename);
		this.itemIds = itemIds;
	}
	
	public void setItemIds(List<String> itemIds) {
		this.itemIds = itemIds;
	}

	@Override
	public Void call() throws Exception {
		List<String> newItemIds = new ArrayList<String>();
		for (String itemId : itemIds) {
			String content = null;
			try {
				// A missing file is only logged and leaves content null, so that id is downloaded;
				// other read errors propagate and end the task.
				content = fileHelper.readAsString(Utils.filePath(articleCacheFilename, itemId));
			} catch (FileNotFoundException e) {
				logger.d("Article content hasn't been cached, itemId: " + itemId);
			}
			if (content == null) {
				newItemIds.add(itemId);
			}
		}
		// When every id is already cached, no request is made.
		if (!newItemIds.isEmpty()) {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// The whole id list goes under this one key; how it is encoded is up to HttpHelper.
			httpParams.put("itemId[]", newItemIds);
			String response = httpHelper.getAsString("batch/item/contents/v3", httpParams);
			Map<String, MobileItemContent> itemIdToItemContent = jacksonMapper.fromJson(response, getTypeRef());
			for (Map.Entry<String, MobileItemContent> e : itemIdToItemContent.entrySet()) {
				// The screen width in pixels is the target width for image sizes in the stored
				// content.
				String content = Utils.convertImageSize(e.getValue().getItemContent(), displayMetrics.widthPixels);
				fileHelper.write(content, Utils.filePath(articleCacheFilename, e.getKey()), false);
				// Items without big images get no image-id file.
				if (!e.getValue().getBigImageIds().isEmpty()) {
					fileHelper.write(e.getValue().getBigImageIds(), Utils.filePath(articleImageIdsCacheFilename, e.getKey()), false);
				}
			}
		}
		return null;
	}

	TypeReference<LinkedHashMap<String, MobileItemContent>> getTypeRef() {
		return typeRef;
	}
}
