/*
 * Builds a share dialog from four parallel arrays of icons, names and app packages, filtered
 * through shouldShow, which a subclass can override to drop targets. The chosen row sends the
 * article's title and link to the named app, or to the system chooser when the package is null.
 */
package com.qualeto.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog of share targets. The chosen one gets the article's title and link through ACTION_SEND.
 */
public class ShareMenu {
	/**
	 * ICONS, NAMES and PACKAGES are read by the same index, so they must keep one length and one
	 * order.
	 */
	private static final int[] ICONS = { R.drawable.share_sina, R.drawable.share_weixin, R.drawable.share_pengyouquan, R.drawable.share_other };
	private static final int[] NAMES = { R.string.share_sina, R.string.share_weixin, R.string.share_pengyouquan, R.string.share_other };
	// The apps behind the targets; null lets the user choose.
	private static final String[] PACKAGES = { "com.sina.weibo", "com.tencent.mm", "com.tencent.mm", null };

	private Activity activity;

	public ShareMenu(Activity activity) {
		this.activity = activity;
	}

	protected boolean shouldShow(int iconResourceId) {
		return true;
	}

	public void show(final ArticleInfo articleInfo) {
		// Maps each dialog row to its index in the arrays: with targets 1 and 2 dropped, shown is
		// [0, 3] and row 1 picks the last target.
		final List<Integer> shown = new ArrayList<Integer>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ICONS.length; i++) {
			if (shouldShow(ICONS[i])) {
				shown.add(i);
				names.add(activity.getString(NAMES[i]));
			}
		}
		new AlertDialog.Builder(activity).setTitle(R.string.share)
				.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, names) {
					@Override
					public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
						android.widget.TextView view = (android.widget.TextView) super.getView(position, convertView, parent);
						view.setCompoundDrawablesWithIntrinsicBounds(ICONS[shown.get(position)], 0, 0, 0);
						return view;
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(articleInfo, PACKAGES[shown.get(which)]);
					}
				}).show();
	}

	private void share(ArticleInfo articleInfo, String packageName) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(packageName)
				.putExtra(Intent.EXTRA_SUBJECT, articleInfo.getTitle())
				.putExtra(Intent.EXTRA_TEXT, articleInfo.getTitle() + " " + HttpHelper.getBaseUrl() + "item/" + articleInfo.getItemId());
		try {
			// A named app that is not installed throws ActivityNotFoundException, which becomes a
			// short toast instead of a crash.
			activity.startActivity(packageName == null ? Intent.createChooser(intent, activity.getString(R.string.share)) : intent);
		} catch (ActivityNotFoundException e) {
			ToastUtil.show(activity, R.string.share_app_missing, Toast.LENGTH_SHORT);
		}
	}
}
