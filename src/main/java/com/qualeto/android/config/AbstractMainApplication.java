/*
 * Application base that builds the RoboGuice injector from a stage string resource plus the
 * subclass's module, then installs ACRA crash reporting through ErrorSender. It also sets the
 * image cache directory and creates the shared unread notification counter, and clears the bitmap
 * cache on low memory.
 */
package com.qualeto.android.config;

import android.app.Application;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.UnreadNotificationCount;
import com.qualeto.android.util.Utils;

import java.io.File;

import org.acra.ACRA;

import roboguice.RoboGuice;

public abstract class AbstractMainApplication extends Application {
	private UnreadNotificationCount unreadNotificationCount;

	@Override
	public void onCreate() {
		// The injector must exist before ACRA setup, because the ErrorSender constructor injects
		// its own fields from this context's injector.
		RoboGuice.setBaseApplicationInjector(this, Stage.valueOf(getString(R.string.conf_stage)),
                RoboGuice.newDefaultRoboModule(this),
                moduleConfig());
		
		ACRA.init(this);
		ACRA.getErrorReporter().setReportSender(new ErrorSender(this));

		super.onCreate();
		
		AQUtility.setCacheDir(new File(Utils.getStorageDirectory(this), "images"));
		unreadNotificationCount = new UnreadNotificationCount();
	}

	public abstract ModuleConfig moduleConfig();

	public UnreadNotificationCount getUnreadNotificationCount() {
		return unreadNotificationCount;
	}
	
	@Override
	public void onLowMemory() {
		BitmapAjaxCallback.clearCache();
	}
}
