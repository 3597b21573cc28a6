/*
 * Shows an article's comments in a pull-to-refresh list fed by one LoadCommentsTask. One
 * equal-width button per Order value reloads the list in that order. Sending posts the trimmed
 * text to comment/add, copies the returned counts into the article, reloads the list and raises
 * the shown total by one. The @ button opens a receiver picker whose screen name is appended to
 * the box. finish returns the two comment counts with RESULT_OK.
 */
package com.qualeto.android.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.adapter.CommentDetailListAdapter;
import com.qualeto.android.controller.task.LoadCommentsTask;
import com.qualeto.android.controller.task.QualetoAsyncTask;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.domain.Order;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.TopBar;
import com.qualeto.android.view.XListView;
import com.qualeto.model.domain.mobile.MobileCommentDetail;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.type.TypeReference;

/**
 * The comments of an article ("articleInfo" extra), in the order chosen, and a box to write one.
 * It ends with the article's comment counts.
 */
public class CommentActivity extends TrackedRoboActivity {
	@Inject
	private HttpHelper httpHelper;
	@Inject
	private TopBar topBar;

	/**
	 * Its comment counts are updated after each send and returned to the caller in finish.
	 */
	private ArticleInfo articleInfo;
	private XListView commentList;
	private EditText commentBox;
	private LoadCommentsTask<CommentDetailListAdapter, MobileCommentDetail> loadCommentsTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comment);
		articleInfo = getExtras(savedInstanceState).getParcelable("articleInfo");
		topBar.setTitle(articleInfo.getTitle());
		commentBox = (EditText) findViewById(R.id.comment_box);
		commentList = (XListView) findViewById(R.id.comment_list);
		commentList.setAdapter(new CommentDetailListAdapter(this, imageLoader));
		// One task serves every load: the URL is fixed to this article's item id, and the
		// TypeReference tells it to parse a list of MobileCommentDetail.
		loadCommentsTask = new LoadCommentsTask<CommentDetailListAdapter, MobileCommentDetail>(this, "comment/get/" + articleInfo.getItemId(),
				commentList, (TextView) findViewById(R.id.no_comment_hint), new TypeReference<List<MobileCommentDetail>>() {
				});
		commentList.setOnRefreshListener(new XListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh passes true and load-more passes false to the same task.
				loadCommentsTask.execute(true);
			}
		});
		commentList.setOnLoadMoreListener(new XListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				loadCommentsTask.execute(false);
			}
		});
		LinearLayout orders = (LinearLayout) findViewById(R.id.orders);
		for (final Order order : Order.values()) {
			Button button = new Button(this);
			// Labels come from order_names by ordinal, so that array needs at least as many
			// entries as Order has values.
			button.setText(getResources().getStringArray(R.array.order_names)[order.ordinal()]);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					loadCommentsTask.execute(order);
				}
			});
			// Width 0 with weight 1 splits the row evenly among the order buttons.
			orders.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		}
		// The first load uses the first Order value.
		loadCommentsTask.execute(Order.values()[0]);
	}

	public void clickOnAt(View view) {
		Utils.startActivityForResult(this, R.string.uri_receiver_list_component, null, R.id.request_code_receiver_list_activity);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful pick is used. Picking "bob" appends "@bob " with a trailing space so
		// typing can go on.
		if (requestCode == R.id.request_code_receiver_list_activity && resultCode == RESULT_OK) {
			commentBox.append("@" + data.getStringExtra("screenName") + " ");
		}
	}

	public void clickOnSend(View view) {
		final String content = commentBox.getText().toString().trim();
		// Blank or whitespace-only text sends nothing.
		if (content.length() == 0) {
			return;
		}
		new QualetoAsyncTask<JsonNode>(this) {
			@Override
			public JsonNode call() throws Exception {
				Map<String, Object> httpParams = new HashMap<String, Object>();
				httpParams.put("item", articleInfo.getItemId());
				httpParams.put("content", content);
				return httpHelper.post("comment/add", httpParams);
			}

			@Override
			protected void onSuccess(JsonNode result) throws Exception {
				commentBox.setText("");
				// The new counts are read from the server's reply, not counted locally.
				articleInfo.setNumUsersCommentIt(result.get("numUsersCommentIt").asLong());
				articleInfo.setNumWeiboCommentIt(result.get("numWeiboCommentIt").asLong());
				loadCommentsTask.execute(true);
				// The shown total is raised by one for the new comment.
				loadCommentsTask.updateTotalBy(1);
			}
		}.execute();
	}

	@Override
	public void finish() {
		// The result is set in finish, so leaving by Back also reports the counts.
		setResult(RESULT_OK, new Intent().putExtra("numUsersCommentIt", articleInfo.getNumUsersCommentIt())
				.putExtra("numWeiboCommentIt", articleInfo.getNumWeiboCommentIt()));
		super.finish();
	}

	@Override
	public void updateSkins(SkinMode skinMode) {
		commentList.updateSkins(skinMode);
		// invalidateViews redraws the visible rows in the new skin.
		commentList.invalidateViews();
	}
}
