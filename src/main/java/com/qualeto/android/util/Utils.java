/*
 * Static helpers for storage and image-cache paths, for rewriting and scanning article HTML for
 * images, and for MD5 hashing. They also decide the image-loading policy, check skins, and start
 * screens whose class names are held in string resources. Starting a screen from a non-activity
 * context adds FLAG_ACTIVITY_NEW_TASK.
 */
package com.qualeto.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;

import com.androidquery.util.AQUtility;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.helper.NetworkHelper;
import com.qualeto.android.model.helper.PreferencesHelper;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class Utils {
	// An image still to fetch has a remote src; a processed one points at a local file.
	private static final Pattern REMOTE_IMAGE_SRC = Pattern.compile("<img[^>]+?src=\"(http[^\"]+)\"");

	public static File getStorageDirectory(Context context) {
		return context.getFilesDir();
	}

	public static String filePath(String dir, String name) {
		// Example: ("/data/f/", "a.txt") and ("/data/f", "a.txt") both give "/data/f/a.txt".
		return dir.endsWith("/") ? dir + name : dir + "/" + name;
	}

	/**
	 * Image urls carry their width as "w=..."; it is set to the screen width.
	 */
	public static String convertImageSize(String content, int width) {
		// Only remote img srcs with a numeric w parameter after ? or & change; e.g. "?w=640" with
		// width 1080 becomes "?w=1080". Local srcs and urls without w are left alone.
		return content.replaceAll("(<img[^>]+?src=\"http[^\"]+?[?&]w=)\\d+", "$1" + width);
	}

	public static Set<String> extractUnprocessedImageLink(String content) {
		// The LinkedHashSet drops repeated urls while keeping their first-seen order.
		Set<String> links = new LinkedHashSet<String>();
		Matcher matcher = REMOTE_IMAGE_SRC.matcher(content);
		while (matcher.find()) {
			links.add(matcher.group(1));
		}
		return links;
	}

	public static File getImageCacheFile(Context context, String url) {
		return AQUtility.getCacheFile(AQUtility.getCacheDir(context), url);
	}

	public static void copyURLToFile(URL url, File file, int connectionTimeout, int readTimeout) throws IOException {
		FileUtils.copyURLToFile(url, file, connectionTimeout, readTimeout);
	}

	public static String getMD5Hex(String s) {
		if (s == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			// Signum 1 makes the digest positive, and %032x pads leading zeros, so the result is
			// always 32 lowercase hex digits.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean shouldAutoLoadImage(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		// Wi-Fi always allows auto-loading. On other networks the load_image_on_mobile preference
		// decides, and it is false when unset.
		return networkHelper.isWifiConnected() || prefHelper.get(Boolean.class, "load_image_on_mobile", false);
	}

	public static boolean getLoadThumbnailPolicy(PreferencesHelper prefHelper, NetworkHelper networkHelper) {
		return shouldAutoLoadImage(prefHelper, networkHelper);
	}

	/**
	 * The tag holds the mode last applied; views start in the day skin.
	 */
	public static boolean shouldUpdateSkin(Object tag, SkinMode newMode) {
		// Example: a null tag with DAY gives false, and a null tag with NIGHT gives true.
		return (tag == null ? SkinMode.DAY : tag) != newMode;
	}

	public static void reLogin(Context context) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("remainInCurrentActivity", true);
		startActivity(context, R.string.uri_login_component, bundle);
	}

	private static Intent createIntent(Context context, int componentResId, Bundle bundle) {
		// The string resource holds the screen's class name, which is resolved within this app's
		// package.
		Intent intent = new Intent().setClassName(context, context.getString(componentResId));
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (!(context instanceof Activity)) {
			// Starting an activity from a non-activity context needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		return intent;
	}

	public static void startActivity(Context context, int componentResId, Bundle bundle) {
		context.startActivity(createIntent(context, componentResId, bundle));
	}

	public static void startActivityForResult(Activity activity, int componentResId, Bundle bundle, int requestCode) {
		activity.startActivityForResult(createIntent(activity, componentResId, bundle), requestCode);
	}

	public static void updateViewBackgroundResource(View view, int dayResId, int nightResId, SkinMode skinMode) {
		view.setBackgroundResource(skinMode == SkinMode.NIGHT ? nightResId : dayResId);
	}

	public static void startAnimation(View view, Animation animation, int visibility) {
		view.startAnimation(animation);
		// The final visibility is set as soon as the animation starts.
		view.setVisibility(visibility);
	}

	public static List<String> createGalleryImageUrls(List<String> imageIds, String itemId, DisplayMetrics displayMetrics) {
		List<String> urls = new ArrayList<String>();
		for (String imageId : imageIds) {
			// Example: image id "p1", item "42" and a 1080-pixel-wide screen give the base url
			// followed by "image/big/42/p1?w=1080".
			urls.add(HttpHelper.getBaseUrl() + "image/big/" + itemId + "/" + imageId + "?w=" + displayMetrics.widthPixels);
		}
		return urls;
	}
}
