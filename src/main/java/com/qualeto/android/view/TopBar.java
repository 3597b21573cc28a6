package com.qualeto.android.view;

import android.app.Activity;
import android.widget.TextView;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;

/**
 * The top bar each screen draws itself (layout top_bar).
 */
public class TopBar {
	@Inject
	private Activity activity;

	public void setTitle(String title) {
		((TextView) activity.findViewById(R.id.top_bar_title)).setText(title);
	}
}
