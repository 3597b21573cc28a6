/*
 * Loads a batch of update infos from a URL and merges it into the data held by the list's adapter.
 * execute(ActionType) stores the action; onPreExecute unwraps the adapter and resets the request
 * params; call fetches JSON in the background. onSuccess merges according to the action, saves the
 * list for non-MORE actions when enabled, and preloads the articles. onFinally ends the list's
 * refresh or load-more state, and subclasses supply the cache file name.
 */
package com.qualeto.android.controller.task;

import android.content.Context;
import android.widget.HeaderViewListAdapter;
import android.widget.Toast;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.BaseUpdateInfosAdapter;
import com.qualeto.android.model.domain.ActionType;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.util.ToastUtil;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractLoadUpdatesTask extends QualetoAsyncTask<JsonNode> {
	
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private FileHelper fileHelper;
	@Inject
	private PreferencesHelper prefHelper;
	@Inject
	private NetworkHelper networkHelper;
	@Inject
	private ArticleBatchDownloadService articleBatchDownloadService;
	
	protected BaseUpdateInfosAdapter updateInfosAdapter;
	protected BaseUpdateInfosAdapter.UpdatesData updatesData;
	protected XListView updateInfoListView;
	protected String url;
	
	private Map<String, Object> httpParams;
	/**
	 * Any value other than NEW or MORE, including null after a plain execute(), takes the
	 * full-replace path in onSuccess and the refresh-complete path in onFinally.
	 */
	protected ActionType type;
	private boolean shouldSave;
	
	protected AbstractLoadUpdatesTask(Context context, String url, XListView updateInfoListView, boolean shouldSave) {
		super(context);
		this.url = url;
		this.updateInfoListView = updateInfoListView;
		this.shouldSave = shouldSave;
	}

	@Override
	protected void onPreExecute() throws Exception {
		// Precondition: the list's adapter must be a HeaderViewListAdapter that wraps a
		// BaseUpdateInfosAdapter, as the list adds header or footer views around it.
		updateInfosAdapter = (BaseUpdateInfosAdapter) ((HeaderViewListAdapter) updateInfoListView.getAdapter()).getWrappedAdapter();
		updatesData = updateInfosAdapter.getUpdatesData();
		// addParam only takes effect once this map exists, that is after onPreExecute and before
		// call reads it.
		httpParams = new HashMap<String, Object>();
		updateInfosAdapter.setImageDisplayPolicy(Utils.getLoadThumbnailPolicy(prefHelper, networkHelper));
	}

	@Override
	public JsonNode call() throws Exception {
		return httpHelper.get(url, httpParams);
	}

	@Override
	protected void onSuccess(JsonNode result) throws Exception {
		LinkedList<MobileUpdateInfo> updateInfos = jacksonMapper.fromJson(result, new TypeReference<LinkedList<MobileUpdateInfo>>() {}, "updateInfos");
		if (type == ActionType.NEW) {
			// NEW puts the fetched items in front, passing 20 to addAllFirst, and only moves the
			// min bound; a missing minActionTimeInMs keeps the old bound.
			updatesData.addAllFirst(updateInfos, 20);
			Long minActionTimeInMs = jacksonMapper.fromJson(result, Long.class, "minActionTimeInMs");
			if(minActionTimeInMs !=null) {
				updatesData.setMinActionTimeInMs(minActionTimeInMs);
			}
		} else if (type == ActionType.MORE) {
			updatesData.getUpdateInfos().addAll(updateInfos);
			// A missing maxActionTimeInMs becomes null here, which turns pull-load off further
			// down.
			updatesData.setMaxActionTimeInMs(jacksonMapper.fromJson(result, Long.class, "maxActionTimeInMs"));
		} else {
			// Any other action replaces the whole list and both time bounds.
			updatesData.setUpdateInfos(updateInfos);
			updatesData.setMinActionTimeInMs(jacksonMapper.fromJson(result, Long.class, "minActionTimeInMs"));
			updatesData.setMaxActionTimeInMs(jacksonMapper.fromJson(result, Long.class, "maxActionTimeInMs"));
		}
		updateInfosAdapter.notifyDataSetChanged();

		// Appended MORE batches are not written, and an empty list never overwrites the stored
		// file.
		if (shouldSave && type != ActionType.MORE) {
			if (!updatesData.getUpdateInfos().isEmpty()) {
				fileHelper.write(updatesData.toStoreData(), getFilename());
			}
		}

		if (type == ActionType.NEW) {
			showUpdateCount(updateInfos);
		}
		
		// Load-more stays enabled only while a max action time is known.
		updateInfoListView.enablePullLoad(((BaseUpdateInfosAdapter) ((HeaderViewListAdapter) updateInfoListView.getAdapter()).getWrappedAdapter()).getUpdatesData().getMaxActionTimeInMs() != null);
		
		// The set drops repeated item ids while the list keeps first-seen order, so ids a, b, a
		// preload [a, b].
		Set<String> itemIds = new HashSet<String>();
		List<String> preloadItemIds = new ArrayList<String>();
		for(MobileUpdateInfo updateInfo: updateInfos){
			String itemId = updateInfo.getArticle().getItemInfo().getItem().getId();
			if(itemIds.add(itemId)){
				preloadItemIds.add(itemId);
			}
		}
		articleBatchDownloadService.preload(preloadItemIds);
	}

	protected void showUpdateCount(List<MobileUpdateInfo> updateInfos) {
		ToastUtil.show(context, String.format(context.getString(R.string.load_num_update_infos), updateInfos.size()), Toast.LENGTH_SHORT);
	}
	
	@Override
	protected void onFinally() throws RuntimeException {
		// MORE ends the footer's load-more state; every other action ends pull-to-refresh.
		if (type == ActionType.MORE) {
			updateInfoListView.onLoadMoreComplete();
		} else {
			updateInfoListView.onRefreshComplete();
		}
	}

	public void addParam(String key, Object value) {
		httpParams.put(key, value);
	}

	public Long getActionTimeInMs(ActionType type) {
		// REFRESH gives null, NEW gives the min action time, and MORE or anything else gives the
		// max action time.
		return type == ActionType.REFRESH ? null : (type == ActionType.NEW ? updatesData.getMinActionTimeInMs() : updatesData.getMaxActionTimeInMs());
	}

	public void execute(ActionType type) {
		this.type = type;
		execute();
	}

	public abstract String getFilename();
	
	@Override
	protected void processOwnException(Exception e) throws RuntimeException {
		ToastUtil.show(context, R.string.load_updates_error, Toast.LENGTH_SHORT);
	}
}
