/*
 * Lists the followings or fans of a user, reusing the receiver-list layout with its search bar
 * hidden. The "type" extra picks the title by ordinal and is sent with the "userName" extra to
 * user/relation/get. The list is parsed from the reply's "userInfos" field into the adapter.
 * Tapping a row opens that user's page by screen name.
 */
package com.qualeto.android.controller.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.ReceiverListAdapter;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.view.TopBar;
import com.qualeto.model.domain.mobile.MobileUserInfo;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

/**
 * The followings or fans ("type") of a user ("userName"); a tap opens that user's page.
 */
public class BaseUserRelationActicity extends TrackedRoboActivity {
	/**
	 * Constant order is significant: the ordinal indexes relation_titles, so FOLLOWINGS uses entry
	 * 0 and FANS entry 1.
	 */
	public enum UserPageRelationType {
		FOLLOWINGS, FANS
	}

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private JacksonMapper jacksonMapper;
	@Inject
	private TopBar topBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receiver_list);
		findViewById(R.id.search_bar).setVisibility(View.GONE);
		// The "type" extra is required; without it, type is null and type.ordinal() below throws
		// NullPointerException.
		final UserPageRelationType type = (UserPageRelationType) getIntent().getSerializableExtra("type");
		topBar.setTitle(getResources().getStringArray(R.array.relation_titles)[type.ordinal()]);
		final ReceiverListAdapter adapter = new ReceiverListAdapter(this);
		ListView list = (ListView) findViewById(R.id.receiver_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The ListView has no header, so the click position indexes the adapter directly.
				BaseUserActivity.startFrom(BaseUserRelationActicity.this, adapter.getItem(position).getUser().getScreenName());
			}
		});
		new QualetoAsyncTask<List<MobileUserInfo>>(this) {
			@Override
			public List<MobileUserInfo> call() throws Exception {
				Map<String, Object> httpParams = new HashMap<String, Object>();
				httpParams.put("u", getIntent().getStringExtra("userName"));
				httpParams.put("type", type);
				return jacksonMapper.fromJson(httpHelper.get("user/relation/get", httpParams), new TypeReference<List<MobileUserInfo>>() {
				}, "userInfos");
			}

			@Override
			protected void onSuccess(List<MobileUserInfo> users) throws Exception {
				// Replaces the adapter's rows with the fetched users on the UI thread.
				adapter.setReceivers(users);
			}
		}.execute();
	}
}
