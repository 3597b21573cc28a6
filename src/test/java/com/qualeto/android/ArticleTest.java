/*
 * Drives ArticleActivity against the stub server in Robolectric. open builds an ArticleInfo from
 * JSON, launches the activity, takes the shadow of the ArticlePage web view inside
 * article_container and waits until HTML is loaded into it. The tests check that an article is
 * cached and read back with the server stopped, that like and comment counts follow the server,
 * clicks and the comments screen's result, that an image tap opens a gallery which saves the
 * picture, which share targets are listed, and that images are downloaded and swapped in only on a
 * wifi network.
 */
package com.qualeto.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualeto.android.commons.R;
import com.qualeto.android.controller.activity.ArticleActivity;
import com.qualeto.android.controller.activity.ImageGalleryActivity;
import com.qualeto.android.model.domain.ArticleInfo;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.util.Utils;
import com.qualeto.android.view.ArticlePage;
import com.qualeto.model.domain.mobile.MobileItemInfo;
import com.qualeto.model.service.JacksonMapper;

import java.io.File;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ArticleTest extends AppTestBase {
	/**
	 * Set by every open call, so the helpers read the last opened article.
	 */
	private ArticleActivity activity;
	private ShadowWebView page;

	private ArticleActivity open(String itemId) throws Exception {
		// The JSON gives a like count of 10, which the like text shows until the server's counts
		// arrive.
		MobileItemInfo info = get(JacksonMapper.class).fromJson("{\"item\":{\"id\":\"" + itemId + "\",\"title\":\"T\"},\"likeCount\":10}", MobileItemInfo.class);
		activity = Robolectric.buildActivity(ArticleActivity.class, ArticleActivity.createDefaultIntent(app, new ArticleInfo(info))).setup().get();
		// The page is the first child of article_container; its shadow records loadDataWithBaseURL
		// and loadUrl calls.
		page = shadowOf((ArticlePage) ((ViewGroup) activity.findViewById(R.id.article_container)).getChildAt(0));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.getLastLoadDataWithBaseURL() != null;
			}
		});
		return activity;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void waitForText(final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(text(id));
			}
		});
	}

	@Test
	public void opensFromTheServerThenFromTheCache() throws Exception {
		login("alice@example.com", "secret1");
		open("i1");
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("The northern rivers freeze late"));
		assertTrue(get(FileHelper.class).readAsString("articles/i1").contains("The northern rivers freeze late"));
		// The first open fetched from the server and wrote articles/i1; with the server stopped,
		// the second open can only read that file.
		server.stop();
		open("i1");
		assertTrue(page.getLastLoadDataWithBaseURL().data.contains("The northern rivers freeze late"));
	}

	@Test
	public void countsLikeUnlikeAndCommentResult() throws Exception {
		login("alice@example.com", "secret1");
		open("i1");
		// The like text shows the 10 from open, then the server's count of 4 replaces it and the
		// comments read 5.
		assertEquals("\u2661 10", text(R.id.like));
		waitForText(R.id.like, "\u2665 4");
		assertEquals("5 comments", text(R.id.comments));
		// Each click toggles the like: 4 drops to 3, then goes back to 4.
		activity.clickOnLike(null);
		waitForText(R.id.like, "\u2661 3");
		activity.clickOnLike(null);
		waitForText(R.id.like, "\u2665 4");

		activity.clickOnComments(null);
		ShadowActivity shadow = shadowOf(activity);
		Intent comments = shadow.getNextStartedActivityForResult().intent;
		// The comments screen returns numUsersCommentIt 7 and numWeiboCommentIt 2; their sum, 9,
		// goes into the label and into the page through updateCommentsCount.
		shadow.receiveResult(comments, Activity.RESULT_OK, new Intent().putExtra("numUsersCommentIt", 7L).putExtra("numWeiboCommentIt", 2L));
		assertEquals("9 comments", text(R.id.comments));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return page.getLastLoadedUrl().equals("javascript:updateCommentsCount('9')");
			}
		});
	}

	/** The device's media store: keeps what is inserted, in a folder. */
	public static class MediaProvider extends android.content.ContentProvider {
		/**
		 * Static so the test can read the file the provider handed out.
		 */
		static File saved;

		public boolean onCreate() {
			return true;
		}

		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			// Any insert succeeds and gets a row URI ending in 1.
			return android.net.Uri.withAppendedPath(uri, "1");
		}

		public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
			// Every open writes to the same file under target.
			saved = new File("target/media-store.jpg");
			return android.os.ParcelFileDescriptor.open(saved, android.os.ParcelFileDescriptor.parseMode(mode));
		}

		public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
			return 1;
		}

		public int delete(android.net.Uri uri, String selection, String[] args) {
			return 0;
		}

		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(android.net.Uri uri) {
			return null;
		}
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void imageTapOpensGalleryWhichSavesThePicture() throws Exception {
		// Registers the provider under the authority media, so media store writes in the test land
		// in it.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		login("alice@example.com", "secret1");
		open("i1");
		FileHelper files = get(FileHelper.class);
		// The cached article and image id list are removed before the tap; the assertion after it
		// shows the tap path writes both again.
		files.delete("articles/i1", false);
		files.delete("article_image_ids/i1", false);
		Object js = page.getJavascriptInterface("page");
		java.lang.reflect.Method onImageClick = js.getClass().getMethod("onImageClick", String.class);
		onImageClick.setAccessible(true);
		// p12 is the second of the article's three images, so the gallery shows 2/3 and its URL is
		// at index 1.
		onImageClick.invoke(js, "p12");
		final ShadowActivity shadow = shadowOf(activity);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shadow.peekNextStartedActivityForResult() != null;
			}
		});
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		assertTrue(files.exists("article_image_ids/i1") && files.exists("articles/i1"));
		ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, intent).setup().get();
		assertEquals("2/3", ((TextView) gallery.findViewById(R.id.img_index)).getText().toString());
		String url = intent.getStringArrayListExtra("imgUrls").get(1);
		// The big image URL carries the screen width in pixels as w.
		assertEquals(server.getBaseUrl() + "image/big/i1/p12?w=" + app.getResources().getDisplayMetrics().widthPixels, url);
		// A picture is put in the cache file for that URL, and the old media store file is removed
		// so a non-empty file proves a new save.
		FileUtils.copyFile(new File("stubs/placeholder.png"), Utils.getImageCacheFile(app, url));
		new File("target/media-store.jpg").delete();
		gallery.download(null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return app.getString(R.string.toast_img_save_success).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(MediaProvider.saved.length() > 0);
	}

	@Test
	public void shareMenuLeavesOutWeixinWithoutAppId() throws Exception {
		login("dave@example.com", "secret4");
		open("i3");
		activity.clickOnShare(null);
		android.widget.ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Only two of the four targets are listed, the first and the last.
		assertEquals(2, items.getAdapter().getCount());
		assertEquals("Sina Weibo", items.getAdapter().getItem(0));
		assertEquals("Others", items.getAdapter().getItem(1));
	}

	private Set<String> imagesOfI1() throws Exception {
		return Utils.extractUnprocessedImageLink(get(FileHelper.class).readAsString("articles/i1"));
	}

	@Test
	public void downloadedImagesReplaceTheirSourceAndTheCacheIsWrittenBack() throws Exception {
		setWifi(true);
		login("dave@example.com", "secret4");
		open("i1");
		// Setting the cache file's time to 0 lets the wait tell when the article is written back.
		final File cache = new File(Utils.getStorageDirectory(app), "articles/i1");
		cache.setLastModified(0);
		final Set<String> images = imagesOfI1();
		assertEquals(3, images.size());
		// Calling onPageFinished by hand is what starts the image downloads waited on below.
		page.getWebViewClient().onPageFinished(null, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (String url : images) {
					if (!Utils.getImageCacheFile(app, url).exists()) {
						return false;
					}
				}
				return cache.lastModified() > 0 && String.valueOf(page.getLastLoadedUrl()).startsWith("javascript:replaceImageSrc(");
			}
		});
		// The replacement script names a file URL in the image cache folder, with each slash
		// escaped as backslash-slash.
		assertTrue(page.getLastLoadedUrl().contains("','file:\\/\\/" + Utils.getImageCacheFile(app, "").getParent().replace("/", "\\/")));
	}

	@Test
	public void imagesOffKeepThePage() throws Exception {
		setWifi(false);
		login("dave@example.com", "secret4");
		open("i1");
		page.getWebViewClient().onPageFinished(null, null);
		// A fixed 30 rounds of about 10 milliseconds, because the test checks that something does
		// not happen.
		for (int i = 0; i < 30; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		for (String url : imagesOfI1()) {
			assertFalse(Utils.getImageCacheFile(app, url).exists());
		}
		assertTrue(page.getLastLoadedUrl() == null || !page.getLastLoadedUrl().contains("replaceImageSrc"));
	}
}
