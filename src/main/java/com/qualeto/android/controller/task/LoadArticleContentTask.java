/*
 * Loads one article's body in the background and hands it to an ArticlePage. The body comes from a
 * per-item cache file. When that file is absent, the body is fetched from
 * "batch/item/contents/v3", its images are resized to the screen width, and the result is cached
 * along with any big-image id list. The body is merged with counts, the like flag, text size,
 * night mode and a random style into one JSON string that is set on the page. A job is then queued
 * to download unprocessed images. On success, a LoadArticleInfoTask for the same article runs, so
 * info always follows the body.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.BaseArticleActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ImageDownloadService;
import com.qualeto.android.util.Logger;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.domain.mobile.MobileItemContent;
import com.qualeto.model.service.JacksonMapper;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;

import roboguice.util.RoboAsyncTask;

public class LoadArticleContentTask extends RoboAsyncTask<Void>{
	private static  Logger logger = new Logger(LoadArticleContentTask.class);
	private ArticleInfo articleInfo;
	/**
	 * One JSONObject is reused across runs; each put overwrites the same key, so a rerun replaces
	 * the earlier values rather than adding to them.
	 */
	private JSONObject contentInfo;
	private Random random;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private ImageLoader imageLoader;
	@Inject
	private ImageDownloadService imageDownloadService;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private DisplayMetrics displayMetrics;
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private PreferencesHelper prefHelper;
	
	private ArticlePage page;
	private LoadArticleInfoTask loadArticleInfoTask;
	/**
	 * Cached by newTask so every call of newTask returns this same Task object.
	 */
	private Task<Void> innerTask;
	/**
	 * Built once as an anonymous subclass so Jackson can see the full generic Map type when
	 * parsing the batch response.
	 */
	private TypeReference<Map<String, MobileItemContent>> typeReference;
	
	public LoadArticleContentTask(Context context,ArticlePage page) {
		super(context);
		this.page = page;
		this.loadArticleInfoTask = new LoadArticleInfoTask(context,page);
		
		this.contentInfo = new JSONObject();
		this.random = new Random();
		this.typeReference = new TypeReference<Map<String, MobileItemContent>>() {};
	}
	/**
	 * Presets the article so the task can be started with plain execute() instead of
	 * execute(ArticleInfo).
	 */
	LoadArticleContentTask(Context context,ArticlePage page,ArticleInfo articleInfo){
		this(context, page);
		this.articleInfo = articleInfo;
	}
	@Override
	public Void call() throws Exception{
		// A cancel from the UI thread clears the field while this runs, so the article is read once.
		final ArticleInfo articleInfo = this.articleInfo;
		String content = null;
		String articleCacheFilename = context.getString(R.string.path_article_filename);
		try{
			// A missing cache file throws FileNotFoundException, which leaves content null and
			// sends control to the network fetch below; other read errors propagate to
			// onException.
			content = fileHelper.readAsString(Utils.filePath(articleCacheFilename,articleInfo.getItemId()));
		}catch(FileNotFoundException e){
			logger.d("Article of itemId: " + articleInfo.getItemId()
					+ " hasn't been cached.");
		}
		if(content == null){
	    	Map<String, Object> httpParams = new HashMap<String, Object>();
	    	// The endpoint takes a list of ids under "itemId[]"; here it is a one-element list
	    	// with just this article.
	    	httpParams.put("itemId[]",Arrays.asList(new String[]{articleInfo.getItemId()}));
	    	String response = httpHelper.getAsString("batch/item/contents/v3", httpParams);
	    	Map<String, MobileItemContent> result = jacksonMapper
					.fromJson(response, typeReference);
			
			// If the response has no entry for this id, the result is null and the next line
			// throws, which ends in onException and the page's error view.
			MobileItemContent mobileItemContent = result.get(articleInfo.getItemId());
			// Resizing happens before caching, so later cache reads already hold the screen-width
			// image sizes.
			content = Utils.convertImageSize(mobileItemContent.getItemContent(),
					displayMetrics.widthPixels);
			
			fileHelper.write(content, Utils.filePath(
					articleCacheFilename,articleInfo.getItemId()), false);
			// The id list is written only when non-empty; LoadArticleImagesTask fetches from the
			// network whenever that file is missing.
			if (!mobileItemContent.getBigImageIds().isEmpty()) {
				fileHelper.write(
						mobileItemContent.getBigImageIds(),
						Utils.filePath(context.getString(R.string.path_article_image_ids_filename), articleInfo.getItemId()),
						false);
			}
		}

		// The stored text size is in sp, with the resource integer as the default, and is
		// converted to pixels with the injected display metrics; for example, 16 sp at a scaled
		// density of 2.0 gives 32 px.
		float textSizeInPx = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				prefHelper.get(Float.class, R.id.article_text_size, (float)context.getResources().getInteger(R.integer.default_text_size))
	    		, displayMetrics);
		// build the contentInfo
		contentInfo.put("likeCount", articleInfo.getNumUsersLikeIt());
	    contentInfo.put("commentCount", articleInfo.getNumUsersCommentIt());
	    contentInfo.put("weiboCommentCount", articleInfo.getNumWeiboCommentIt());
	    contentInfo.put("isLikedByLoginUser", articleInfo.isLikedByLoginUser());
	    contentInfo.put("content", content);
	    contentInfo
	    .put("textSize", textSizeInPx);
	    contentInfo
	    .put("isNightMode", !imageLoader.isDayMode());
	    // nextInt(3) gives a style of 0, 1 or 2 on Wi-Fi, while nextInt(2) gives only 0 or 1 on
	    // other networks.
	    contentInfo
	    .put("style", random.nextInt(networkHelper.isWifiConnected()?3:2));
	    page.setContent(articleInfo.getItemId(), contentInfo.toString());
	    // Image handling is queued after setContent so the page already holds this item's content
	    // when the job runs.
	    processImage(articleInfo.getItemId(), content);
	    return null;
	}
	/**
	 * Defers link extraction to a page job keyed by itemId; the auto-load flag passed to the
	 * download service is derived from preferences and the network state.
	 */
	void processImage(final String itemId,final String content){
		page.addJob(new ArticlePage.AfterLoadedJob(itemId) {

			@Override
			protected void work() {
				final Set<String> imageUrls = Utils
						.extractUnprocessedImageLink(content);
				// No download is submitted when the content has no unprocessed image links.
				if (!imageUrls.isEmpty()) {
					imageDownloadService.submit(
							itemId,
							imageUrls,
							page, content,
							Utils.shouldAutoLoadImage(prefHelper, networkHelper));
				}
			}
		});
	    
	}
	@Override
	protected void onSuccess(Void t) throws Exception {
		// Starts the info request only after the body has loaded, passing the article held in the
		// field at that moment.
		loadArticleInfoTask.execute(articleInfo);
	}
	public void updateArticleInfo(BaseArticleActivity activity){
		// Forwards the activity; the info task shows the counts now if it already has them, or
		// when its request finishes.
		loadArticleInfoTask.updateArticleInfoOnSucceed(activity);
	}
	@Override
	protected void onException(Exception e) throws RuntimeException {
		logger.e(e);
		// Any failure in call, whether from the cache, the network or parsing, puts the page into
		// its error state.
		page.showError();
	}
	@Override
	protected void onInterrupted(Exception e) {
		logger.w("Ignored Interrupted.");
	}
	public void execute(ArticleInfo articleInfo){
		this.articleInfo = articleInfo;
		execute();
	}
	
	@Override
	protected Task<Void> newTask() {
		if(innerTask == null){
			innerTask = super.newTask();
		}
		return innerTask;
	}
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		try{
			try{
				// If the info task cannot be cancelled and throws UnsupportedOperationException,
				// the exception is ignored so this task's own cancel still runs.
				loadArticleInfoTask.cancel(mayInterruptIfRunning);
			}catch(UnsupportedOperationException e){}
			return super.cancel(mayInterruptIfRunning);
		}finally{
			// Cleared in finally so the article reference is dropped even if the superclass cancel
			// throws.
			articleInfo = null;
		}
	}
	TypeReference<Map<String, MobileItemContent>> getTypeRef(){
		return this.typeReference;
	}
}
