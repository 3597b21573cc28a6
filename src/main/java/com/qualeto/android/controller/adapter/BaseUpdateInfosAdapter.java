/*
 * List adapter over an UpdatesData holder. Rows show the acting user's avatar and name, the
 * article title and, when there is one, the displayed comment with its like count. UpdatesData
 * carries the infos together with their min and max action times; it can be swapped whole through
 * setUpdatesData, and toStoreData gives a copy for writing.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.model.domain.mobile.MobileCommentDetail;
import com.qualeto.model.domain.mobile.MobileUpdateInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of update infos: who, the article's title and the displayed comment. Their clicks reach the
 * hosting activity's clickOnUser, viewFullArticle and clickOnComment with the row's data as tag.
 */
public class BaseUpdateInfosAdapter extends BaseAdapter {
	protected Context context;
	protected ImageLoader imageLoader;
	/**
	 * Starts empty, so getCount is 0 before any data arrives.
	 */
	private UpdatesData updatesData = new UpdatesData();
	/**
	 * False by default, so avatars get a null image id until setImageDisplayPolicy(true) is
	 * called.
	 */
	private boolean loadImages;

	public BaseUpdateInfosAdapter(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
	}

	@Override
	public int getCount() {
		return updatesData.getUpdateInfos().size();
	}

	@Override
	public MobileUpdateInfo getItem(int position) {
		return updatesData.getUpdateInfos().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : View.inflate(context, R.layout.item_update_info, null);
		MobileUpdateInfo info = getItem(position);
		// Computed once per row and used for both the title and the comment text.
		int textColor = context.getResources().getColor(imageLoader.isDayMode() ? R.color.color_6 : R.color.color_12);
		imageLoader.displayRoundAvatar(loadImages ? info.getUser().getImageId() : null, (ImageView) row.findViewById(R.id.avatar));
		TextView who = (TextView) row.findViewById(R.id.user_name);
		who.setText(info.getUser().getScreenName());
		who.setTag(info.getUser().getScreenName());
		TextView title = (TextView) row.findViewById(R.id.article_title);
		title.setText(info.getArticle().getItemInfo().getItem().getTitle());
		// The whole info is the tag so that viewFullArticle can reach the article from it.
		title.setTag(info);
		title.setTextColor(textColor);
		MobileCommentDetail comment = info.getArticle().getDisplayCommentDetail();
		TextView commentView = (TextView) row.findViewById(R.id.comment);
		// Visibility is set in both cases because a recycled row may come from a row that had a
		// comment.
		commentView.setVisibility(comment == null ? View.GONE : View.VISIBLE);
		if (comment != null) {
			// Example: content "Nice" with 3 likes shows "Nice  ♥ 3".
			commentView.setText(comment.getComment().getContent() + "  \u2665 " + comment.getLikeCount());
			commentView.setTag(comment);
			commentView.setTextColor(textColor);
		}
		return row;
	}

	public void setImageDisplayPolicy(boolean loadImages) {
		this.loadImages = loadImages;
	}

	public UpdatesData getUpdatesData() {
		return updatesData;
	}

	public void setUpdatesData(UpdatesData updatesData) {
		this.updatesData = updatesData;
	}

	/**
	 * Holder of the loaded infos and the action-time bounds that go with them.
	 */
	public static class UpdatesData {
		private List<MobileUpdateInfo> updateInfos = new ArrayList<MobileUpdateInfo>();
		private Long minActionTimeInMs;
		private Long maxActionTimeInMs;

		public List<MobileUpdateInfo> getUpdateInfos() {
			return updateInfos;
		}

		public void setUpdateInfos(List<MobileUpdateInfo> updateInfos) {
			this.updateInfos = updateInfos;
		}

		/**
		 * Puts newer infos first. A full page may leave a gap to the infos held, so those are
		 * dropped then.
		 */
		public void addAllFirst(List<MobileUpdateInfo> infos, int pageSize) {
			// Example: with pageSize 20, 20 new infos replace the held list, while 5 new infos are
			// put before the held ones.
			if (infos.size() >= pageSize) {
				updateInfos.clear();
			}
			updateInfos.addAll(0, infos);
		}

		public Long getMinActionTimeInMs() {
			return minActionTimeInMs;
		}

		public void setMinActionTimeInMs(Long minActionTimeInMs) {
			this.minActionTimeInMs = minActionTimeInMs;
		}

		public Long getMaxActionTimeInMs() {
			return maxActionTimeInMs;
		}

		public void setMaxActionTimeInMs(Long maxActionTimeInMs) {
			this.maxActionTimeInMs = maxActionTimeInMs;
		}

		/**
		 * A snapshot to write while the list may still change.
		 */
		public UpdatesData toStoreData() {
			UpdatesData data = new UpdatesData();
			// The list is copied, so later changes to the live list leave the snapshot as it is;
			// the info objects themselves are shared.
			data.updateInfos = new ArrayList<MobileUpdateInfo>(updateInfos);
			data.minActionTimeInMs = minActionTimeInMs;
			data.maxActionTimeInMs = maxActionTimeInMs;
			return data;
		}
	}
}
