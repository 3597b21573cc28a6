/*
 * Shows the about layout with the app's version name from the package manager. Each subclass then
 * sets up its own top bar through initTopBar, which onCreate calls last. A failed package lookup
 * is rethrown as an unchecked exception.
 */
package com.qualeto.android.controller.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.qualeto.android.commons.R;

public abstract class BaseAboutActivity extends TrackedRoboActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			((TextView) findViewById(R.id.version)).setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		initTopBar();
	}

	protected abstract void initTopBar();
}
