/*
 * Lists the articles a user has liked, loaded page by page from "user/article/get" with type
 * LIKED_ITEM. onCreate builds the top bar and list, then starts a forced load. Pull-to-refresh
 * repeats that forced load, while load-more asks for the next page using the adapter's stored max
 * action time. One task instance serves both modes through a forceUpdate flag set before each run;
 * subclasses supply the adapter, top bar and full-article handling.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseArticleInfosAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.ActivityService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileArticle;
import com.qualeto.model.domain.mobile.MobileUser;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

import roboguice.inject.InjectExtra;

public abstract class BaseUserLikeItemsActivity extends TrackedRoboActivity {

	/**
	 * A required extra, supplied by startFrom; it names whose liked items are loaded.
	 */
	@InjectExtra("userName")
	private String userName;

	private LoadLikeItemsUpdatesTask loadUpdatesTask;

	@Inject
	protected ActivityService activityService;

	@Inject
	private ArticleBatchDownloadService articleBatchDownloadService;

	@Inject
	private NetworkHelper networkHelper;
	
	@Inject
	private HttpHelper httpHelper;
	
	@Inject
	private JacksonMapper jacksonMapper;

	protected BaseArticleInfosAdapter adapter;
	private XListView listView;
	
	private RelativeLayout container;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_like_items);
		
		container = (RelativeLayout)findViewById(R.id.container);
		listView = (XListView) findViewById(R.id.listview);
		initTopbar();
		initListView();

		// Built through an overridable factory so subclasses can change the task; the list
		// listeners read the field only when they fire, after this assignment.
		loadUpdatesTask = createLoadLikeItemsUpdatesTask();
		loadUpdatesTask.execute(true);
	}
	
	protected LoadLikeItemsUpdatesTask createLoadLikeItemsUpdatesTask(){
		return new LoadLikeItemsUpdatesTask(this);
	}

	private void initListView() {
		listView.setOnRefreshListener(new XListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				loadUpdatesTask.execute(true);
			}
		});
		listView.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				loadUpdatesTask.execute(false);
			}

		});
		adapter = getArticleInfosAdapter();
		listView.setAdapter(adapter);
	}

	public static void startFrom(Context context, String userName) {
		Bundle bundle = new Bundle();
		bundle.putString("userName", userName);
		Utils.startActivity(context, R.string.uri_user_like_items_component,
				bundle);
	}
	
	@Override
	public void updateSkins(SkinMode skinMode) {
		super.updateSkins(skinMode);
		listView.updateSkins(skinMode);
		Utils.updateViewBackgroundResource(container, R.color.list_bg_color, R.color.color_6, skinMode);
	}

	protected class LoadLikeItemsUpdatesTask extends
			QualetoAsyncTask<List<MobileArticle>> {

		/**
		 * True replaces the list with the newest page; false appends the next older page.
		 */
		private boolean forceUpdate;

		protected LoadLikeItemsUpdatesTask(Context context) {
			super(context);
		}

		@Override
		public List<MobileArticle> call() throws Exception {
			Map<String, Object> httpParams = new HashMap<String, Object>();
			// A refresh omits "m" so the server starts from the newest items; load-more sends the
			// adapter's last max time to continue from there.
			if (!forceUpdate) {
				httpParams.put("m", adapter.getMaxActionTimeInMs());
			}

			httpParams.put("u", userName);
			httpParams.put("type", "LIKED_ITEM");

			JsonNode response = httpHelper.get("user/article/get", httpParams);
			List<MobileArticle> articles = jacksonMapper.fromJson(response,
					new TypeReference<ArrayList<MobileArticle>>() {
					}, "articles");
			MobileUser mobileUser = jacksonMapper.fromJson(response,
					MobileUser.class, "pageUser");
			adapter.setMobileUser(mobileUser);
			// Stored before onSuccess runs, so enablePullLoad there sees this page's value; null
			// means no older page exists.
			adapter.setMaxActionTimeInMs(jacksonMapper.fromJson(response,
					Long.class, "maxActionTimeInMs"));
			return articles;
		}

		@Override
		protected void onSuccess(List<MobileArticle> articles) throws Exception {
			if (forceUpdate) {
				adapter.setArticles(articles);
			} else {
				adapter.addArticles(articles);
			}
			listView.enablePullLoad(adapter.getMaxActionTimeInMs() != null);
			// Removes duplicate item ids while keeping first-seen order, e.g. articles on items a,
			// b, a preload [a, b].
			Set<String> itemIds = new HashSet<String>();
			List<String> preloadItemIds = new ArrayList<String>();
			for (MobileArticle article : articles) {
				String itemId = article.getItemInfo().getItem().getId();
				if (itemIds.add(itemId)) {
					preloadItemIds.add(itemId);
				}
			}
			articleBatchDownloadService.preload(preloadItemIds);
			adapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(
					prefHelper, networkHelper));
		}

		@Override
		protected void onFinally() throws RuntimeException {
			// Ends the indicator that matches the mode that started this run.
			if (forceUpdate) {
				listView.onRefreshComplete();
			} else {
				listView.onLoadMoreComplete();
			}
		}

		public void execute(boolean forceUpdate) {
			// The flag must be set before execute, because call, onSuccess and onFinally all read
			// it.
			this.forceUpdate = forceUpdate;
			execute();
		}

		@Override
		protected void processOwnException(Exception e)
				throws RuntimeException {
			// Load failures only show a toast; the list keeps its current contents.
			ToastUtil.show(context,
					R.string.load_updates_error, Toast.LENGTH_SHORT);
		}

	}

	public void clickOnUser(View view) {
		// The view's tag holds the user's screen name, which opens that user's page.
		BaseUserActivity.startFrom(this, (String) view.getTag());
	}
	
	public abstract void viewFullArticle(View view);

	protected abstract BaseArticleInfosAdapter getArticleInfosAdapter();
	
	protected abstract void initTopbar();
}
