/*
 * List adapter over MobileUserInfo entries, drawn in the comment row layout with the avatar and
 * screen name. The image loader is taken from the RoboGuice injector of the given context instead
 * of being passed in.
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
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;

/**
 * Rows of users: avatar and screen name.
 */
public class ReceiverListAdapter extends BaseAdapter {
	private Context context;
	private ImageLoader imageLoader;
	/**
	 * Starts empty; setReceivers puts the caller's list in its place and redraws.
	 */
	private List<MobileUserInfo> receivers = new ArrayList<MobileUserInfo>();

	public ReceiverListAdapter(Context context) {
		this.context = context;
		// Looked up once, at construction, from the context's injector.
		this.imageLoader = RoboGuice.getInjector(context).getInstance(ImageLoader.class);
	}

	public void setReceivers(List<MobileUserInfo> receivers) {
		this.receivers = receivers;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return receivers.size();
	}

	@Override
	public MobileUserInfo getItem(int position) {
		return receivers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the avatar and the name are set, so the layout's other views keep whatever the
		// inflated or recycled row already had.
		View row = convertView != null ? convertView : View.inflate(context, R.layout.item_comment, null);
		imageLoader.displayAvatar(getItem(position).getUser().getImageId(), (ImageView) row.findViewById(R.id.avatar));
		TextView name = (TextView) row.findViewById(R.id.user_name);
		name.setText(getItem(position).getUser().getScreenName());
		// The color is picked on every draw from the loader's day mode.
		name.setTextColor(context.getResources().getColor(imageLoader.isDayMode() ? R.color.color_6 : R.color.color_12));
		return row;
	}
}
