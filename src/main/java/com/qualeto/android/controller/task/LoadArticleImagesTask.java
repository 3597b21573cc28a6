/*
 * Finds an article's big-image id list and opens the gallery at a chosen image. The ids are read
 * from the per-item image-ids cache file. If that read fails, the item contents are fetched from
 * "batch/item/contents/v3", the id list is cached, and the article body is cached too when no body
 * file exists yet. Callers must use execute(ArticleInfo, String) so that articleInfo and imageId
 * are set before call runs.
 */
package com.qualeto.android.controller.task;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ImageGalleryActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public class LoadArticleImagesTask extends QualetoAsyncTask<List<String>> {
	
	private static Logger logger = new Logger(LoadArticleImagesTask.class);
	
	@Inject
	private FileHelper fileHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	
	private ArticleInfo articleInfo;
	private String imageId;


	public LoadArticleImagesTask(Context context) {
		super(context);
	}

	@Override
	public List<String> call() throws Exception {
		String content = null;
		try {
			content = fileHelper.readAsString(Utils.filePath(
					context.getString(R.string.path_article_image_ids_filename),
					articleInfo.getItemId()));
		} catch (IOException e) {
			logger.w("Can not find image ids for itemId: " + articleInfo.getItemId(), e);
		}
		if (content != null) {
			return jacksonMapper.fromJson(
					content, new TypeReference<List<String>>() {});
		} else {
	    	Map<String, Object> httpParams = new HashMap<String, Object>();
	    	httpParams.put("itemId[]",Arrays.asList(new String[]{articleInfo.getItemId()}));
	    	String response = httpHelper.getAsString("batch/item/contents/v3", httpParams);
			Map<String, MobileItemContent> result = jacksonMapper
					.fromJson(response, new TypeReference<Map<String, MobileItemContent>>() {});
			
			// A response without this item's id yields null, and the following line throws into
			// the task's exception handling.
			MobileItemContent mobileItemContent = result.get(articleInfo.getItemId());
			// The id list is written even when empty, so the next call reads it from the cache
			// instead of refetching.
			fileHelper.write(
					mobileItemContent.getBigImageIds(),
					Utils.filePath(context.getString(R.string.path_article_image_ids_filename), articleInfo.getItemId()),
					false);
			String articleCacheFilename = Utils.filePath(context.getString(R.string.path_article_filename),articleInfo.getItemId());
			// An existing body file is left as it is; only a missing body is filled from this
			// response.
			if(!fileHelper.exists(articleCacheFilename)){
				fileHelper.write(mobileItemContent.getItemContent(), articleCacheFilename, false);
			}
			return mobileItemContent.getBigImageIds();
		}
	}
	
	public void execute(ArticleInfo articleInfo, String imageId){
		this.articleInfo = articleInfo;
		this.imageId = imageId;
		execute();
	}

	@Override
	protected void onSuccess(List<String> imageIds) throws Exception {
		// The index stays 0 when imageId is not in the list; for ids [a, b, c] and imageId "b",
		// the loop sets the index to 1.
		int index = 0;
		for (int i = 0; i < imageIds.size(); i++){
			if(imageId.equals(imageIds.get(i))){
				index = i;
				break;
			}
		}
		// The context must be an Activity, because the cast here fails for any other Context.
		ImageGalleryActivity.startFrom((Activity) context, articleInfo, Utils.createGalleryImageUrls(imageIds, articleInfo.getItemId(), displayMetrics),index);
	}
}
