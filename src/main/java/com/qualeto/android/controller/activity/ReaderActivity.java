package com.qualeto.android.controller.activity;

import android.os.Bundle;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.fragment.ReaderListFragment;
import com.qualeto.android.model.domain.LoadMode;

import roboguice.activity.RoboFragmentActivity;

/**
 * The reader: the login user's liked items.
 */
public class ReaderActivity extends RoboFragmentActivity {
	private ReaderListFragment fragment;
	private boolean started;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reader);
		fragment = new ReaderListFragment();
		getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment's view exists once the activity has started for the first time.
		if (!started) {
			started = true;
			fragment.setTitle(getString(R.string.reader));
			fragment.setSortable(false);
			fragment.getLoadReaderItemsTask().execute(LoadMode.REFRESH);
		}
	}
}
