/*
 * Base Guice module shared by the apps. It binds a Jackson mapper that can read ProcessItem map
 * keys, plus AQuery, executor and app-state instances built from the context. It also provides
 * singletons for article pages, display metrics, tasks, batch download and the HTTP helper. The
 * HTTP helper takes its extra headers from the package's manifest meta-data through the
 * overridable getHttpExtraHeaders, which is how subclasses add headers. The context must be the
 * AbstractMainApplication, because the app-state binding casts it.
 */
package com.qualeto.android.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.androidquery.AQuery;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.qualeto.android.commons.R;
import com.qualeto.android.controller.task.LoadUserDetailInfoTask;
import com.qualeto.android.controller.task.RecordArticleViewTask;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.service.AppStateService;
import com.qualeto.android.model.service.ArticleBatchDownloadService;
import com.qualeto.android.model.service.ArticlePageFactory;
import com.qualeto.android.model.service.BaseUserService;
import com.qualeto.android.model.service.ExecutorManager;
import com.qualeto.model.service.JacksonMapper;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.deser.std.StdKeyDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;

public class ModuleConfig extends AbstractModule {
	// Parses keys of the form "...[name=value,name=value]"; a channel id of "null" means none
	private static final StdKeyDeserializer PROCESS_ITEM_DESERIALIZER = new StdKeyDeserializer(ProcessItem.class) {
		@Override
		protected Object _parse(String key, DeserializationContext ctxt) throws Exception {
			// Only the first two pairs are read, in order: the channel id, then the second value.
			// For example, "x[channelId=null,y=7]" gives ProcessItem(null, "7"). A key without
			// brackets, or with fewer than two pairs, throws and so fails deserialization.
			String[] pairs = key.substring(key.indexOf("[") + 1, key.indexOf("]")).split(",");
			String channelIdStr = pairs[0].split("=")[1];
			if("null".equals(channelIdStr)) {
				channelIdStr = null;
			}
			return new ProcessItem(channelIdStr,
					pairs[1].split("=")[1]);
		}
	};
	
	protected final Context context;
	
	public ModuleConfig(Context context) {
		this.context = context;
	}

	@Override
	protected void configure() {
		// The anonymous subclass overrides createModule so that every use of this mapper picks up
		// the ProcessItem key deserializer.
		bind(JacksonMapper.class).toInstance(new JacksonMapper(false) {
			@Override
			protected SimpleModule createModule() {
				SimpleModule module = super.createModule();
				module.addKeyDeserializer(ProcessItem.class, PROCESS_ITEM_DESERIALIZER);
				return module;
			}
		});
		bind(AQuery.class).toInstance(new AQuery(context));
		bind(ExecutorManager.class).toInstance(new ExecutorManager(context));
		// The cast throws ClassCastException if the module is built with any context other than
		// the application.
		bind(AppStateService.class).toInstance(new AppStateService((AbstractMainApplication)context));
	}
	
	@Provides
	@Singleton
	ArticlePageFactory articlePageFactory(ImageLoader imageLoader) {
		return new ArticlePageFactory(context, imageLoader);
	}
	
	@Provides
	@Singleton
	DisplayMetrics displayMetrics(WindowManager windowManager) {
		DisplayMetrics dm = new DisplayMetrics();
		// Fills dm once with the default display's metrics. Because the provider is a singleton,
		// every consumer shares this one object.
		windowManager.getDefaultDisplay().getMetrics(dm);
		return dm;
	}
	
	@Provides
	@Singleton
	RecordArticleViewTask recordArticleViewTask(HttpHelper httpHelper) {
		return new RecordArticleViewTask(context, httpHelper);
	}
	
	@Provides
	@Singleton
	LoadUserDetailInfoTask loadUserDetailInfoTask(HttpHelper httpHelper, FileHelper fileHelper, JacksonMapper jacksonMapper,
			BaseUserService userService) {
		return new LoadUserDetailInfoTask(httpHelper, fileHelper, jacksonMapper, userService);
	}
	
	@Provides
	@Singleton
	ArticleBatchDownloadService articleBatchDownloadService(ExecutorManager executorManager,
										NetworkHelper networkHelper,
										HttpHelper httpHelper,
										FileHelper fileHelper,
										JacksonMapper jacksonMapper,
										DisplayMetrics displayMetrics) {
		return new ArticleBatchDownloadService(executorManager,
				networkHelper, httpHelper, fileHelper, jacksonMapper, displayMetrics,
						context.getString(R.string.path_article_filename),
						context.getString(R.string.path_article_image_ids_filename));
	}
	
	@Provides
	@Singleton
	HttpHelper httpHelper(JacksonMapper jacksonMapper, NetworkHelper networkHelper) throws PackageManager.NameNotFoundException {
		HttpHelper httpHelper = new HttpHelper(jacksonMapper, networkHelper);
		// A package that cannot be found throws NameNotFoundException out of this provider.
		ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		httpHelper.setExtraHeaders(getHttpExtraHeaders(appInfo.metaData));
		return httpHelper;
	}
	
	/**
	 * Returns a new mutable HashMap so that overrides can call super and add entries. The channel
	 * value is null when the key is absent, and a manifest with no meta-data at all leaves
	 * metaData null, so this call throws.
	 */
	public Map<String, String> getHttpExtraHeaders(Bundle metaData) {
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-App-Store", metaData.getString("UMENG_CHANNEL"));
		return extraHeaders;
	}
	
}
