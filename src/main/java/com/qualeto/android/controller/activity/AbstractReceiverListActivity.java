/*
 * Base screen for picking a receiver from the user's followings. It loads the followings list in
 * the background behind a progress dialog, shows it in a list, and filters it as the search box
 * text changes. Subclasses supply the top bar and the action for a tapped item, which receives
 * that user's screen name. The full list is kept in allFollowings so that each search filters the
 * original list rather than the last result.
 */
package com.qualeto.android.controller.activity;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ReceiverListAdapter;
import com.qualeto.android.controller.task.LoadFollowingsTask;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.view.ProgressingDialog;
import com.qualeto.model.domain.mobile.MobileUserInfo;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.type.TypeReference;

public abstract class AbstractReceiverListActivity extends TrackedRoboActivity {
	private ListView receiverList;
	private ReceiverListAdapter receiverListAdapter;
	private EditText searchBox;
	private List<MobileUserInfo> allFollowings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_list);
		
		initTopBar();
		
		searchBox = (EditText)findViewById(R.id.search_box);
		searchBox.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				doSearch(s);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		receiverList = (ListView)findViewById(R.id.receiver_list);
		receiverListAdapter = new ReceiverListAdapter(this);
		receiverList.setAdapter(receiverListAdapter);
		receiverList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onReceiverItemClick(receiverListAdapter.getItem(position).getUser().getScreenName());
			}
		});
		final ProgressingDialog progressDialog = new ProgressingDialog(this);
		progressDialog.show();
		// onData keeps the full list for searching, shows it, and dismisses the dialog opened just
		// above.
		new LoadFollowingsTask(getApplicationContext(),
				new TypeReference<List<MobileUserInfo>>() {}, new Handler(), "all_followings_info", true) {
			@Override
			protected void onData(List<MobileUserInfo> userInfos) {
				allFollowings = userInfos;
				receiverListAdapter.setReceivers(userInfos);
				progressDialog.dismiss();
			}
		}.execute();
	}
	
	private void doSearch(CharSequence screenName) {
		// Typing before the followings arrive does nothing, and that text is not applied once they
		// load.
		if(allFollowings != null) {
			List<MobileUserInfo> searchResultInfos = new ArrayList<MobileUserInfo>();
			for(MobileUserInfo info : allFollowings) {
				// The match is a case-sensitive substring test on the screen name, so empty text
				// matches every user and restores the full list. For example, "an" matches "Dan"
				// but not "Andy".
				if(info.getUser().getScreenName().contains(screenName)) {
					searchResultInfos.add(info);
				}
			}
			receiverListAdapter.setReceivers(searchResultInfos);
		}
	}

	protected abstract void initTopBar();
	
	protected abstract void onReceiverItemClick(String screenName);
	
	/**
	 * Applies only the night look, whatever skinMode is passed. The new search icon copies the
	 * bounds of the box's current left drawable, so that drawable must be set in the layout.
	 */
	@Override
	public void updateSkins(SkinMode skinMode) {
		findViewById(R.id.container).setBackgroundResource(R.color.color_6);
		findViewById(R.id.search_bar).setBackgroundResource(R.drawable.search_bg_night);
		searchBox.setBackgroundResource(R.drawable.search_inputbox_bg_night);
		Drawable searchIcon = getResources().getDrawable(R.drawable.ic_search_night);
		searchIcon.setBounds(searchBox.getCompoundDrawables()[0].getBounds());
		searchBox.setCompoundDrawables(searchIcon, null, null, null);
		searchBox.setTextColor(getResources().getColor(R.color.color_12));
		searchBox.setHintTextColor(getResources().getColor(R.color.color_9));
		receiverList.setDivider(new ColorDrawable(getResources().getColor(R.color.color_6)));
	}
}
