/*
 * ACRA report sender that turns a crash report into a flat map of fields and posts it to the
 * server through the injected HTTP helper. Its dependencies are injected in the constructor from
 * the context's RoboGuice injector, so that injector must exist before construction. In the
 * development stage nothing is sent. In other stages the login user id and the device identifier
 * are added when the user service has them.
 */
package com.qualeto.android.config;

import android.content.Context;

import com.google.inject.Inject;
import com.google.inject.Stage;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import roboguice.RoboGuice;

public class ErrorSender implements ReportSender {
	private static final Logger logger = new Logger(ErrorSender.class);

	@Inject
	private HttpHelper httpHelper;
	@Inject
	private Stage stage;
	@Inject
	private BaseUserService userService;

	private Context context;
	
	public ErrorSender(Context context) {
		this.context = context;
		// Member injection fills httpHelper, stage and userService. Without it, send would
		// dereference null fields.
		RoboGuice.getInjector(context).injectMembers(this);
	}

	@Override
	public void send(CrashReportData errorContent) throws ReportSenderException {
		// Stage is the one the injector was built with, which the application reads from a string
		// resource.
		if(stage == Stage.DEVELOPMENT) {
			logger.d("Skip sending crash report in stage " + stage);
		}
		else {
			try {
				Map<String, Object> reportContents  = new HashMap<String, Object>();
				reportContents.put("app_name", context.getString(R.string.app_name));
				reportContents.put("android_version", errorContent.get(ReportField.ANDROID_VERSION));  
				reportContents.put("app_version_name", errorContent.get(ReportField.APP_VERSION_NAME));  
				reportContents.put("app_version_code", errorContent.get(ReportField.APP_VERSION_CODE));  
				reportContents.put("model", errorContent.get(ReportField.PHONE_MODEL));
				reportContents.put("brand", errorContent.get(ReportField.BRAND));
				reportContents.put("crash_date", errorContent.get(ReportField.USER_CRASH_DATE));
				reportContents.put("stack_trace", errorContent.get(ReportField.STACK_TRACE));  
				reportContents.put("custom_data", errorContent.get(ReportField.CUSTOM_DATA));
				reportContents.put("logcat", errorContent.get(ReportField.LOGCAT));

				// Either info can be null, for example before login. The key is then left out of
				// the map rather than posted as null.
				BaseUserService.LoginUserInfo loginUserInfo = userService.getLoginUserInfo();
				if(loginUserInfo != null) {
					reportContents.put("mobile_user_id", loginUserInfo.getUser().getId());
				}
				
				BaseUserService.AppUserInfo appUserInfo = userService.getAppUserInfo();
				if(appUserInfo != null) {
					reportContents.put("device_id", appUserInfo.getIdentifier());
				}

				httpHelper.post("android/crash-report", reportContents);
			} catch(IOException e) {
				// An IO failure is rethrown as ReportSenderException so that ACRA treats the send
				// as failed.
				throw new ReportSenderException("Error while sending report to Http Post Form.", e);
			}
		}
	}
	
}
