/*
 * Renders an article as HTML in a WebView and later updates it by calling functions in the
 * embedded script. setContent builds the page from JSON on the main thread. When loading finishes,
 * the queued AfterLoadedJobs for the current item run, and jobs added after that run at once.
 * Image taps come back from the script through the "page" bridge to the OnImageClickListener.
 */
package com.qualeto.android.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.qualeto.android.model.domain.SkinMode;
import com.qualeto.android.model.helper.HttpHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The article's web page. Calls may come from any thread; they reach the WebView on the main
 * thread, and later changes go to the page's script.
 */
public class ArticlePage extends WebView {
	/**
	 * The Java methods below call these functions, which rely on the likes and comments elements
	 * that setContent builds. The click handler reports the data-id of any tapped image to the
	 * bridge.
	 */
	private static final String SCRIPT = "function $(i){return document.getElementById(i);}"
			+ "function setArticleInfo(i){$('likes').innerHTML=i.likeCount;$('comments').innerHTML=i.commentCount+i.weiboCommentCount;updateLikeState(i.isLikedByLoginUser);}"
			+ "function updateLikeState(l){$('likes').className=l?'liked':'';}"
			+ "function updateCommentsCount(c){$('comments').innerHTML=c;}"
			+ "function replaceImageSrc(u,p){var m=document.images;for(var i=0;i<m.length;i++)if(m[i].getAttribute('src')==u)m[i].src=p;}"
			+ "function setNightMode(n){document.body.className=n?'night':'';}"
			+ "document.addEventListener('click',function(e){if(e.target.tagName=='IMG')page.onImageClick(e.target.getAttribute('data-id'));});";

	/**
	 * A job tied to one item id that runs only after a page for that same id has finished loading.
	 */
	public abstract static class AfterLoadedJob {
		private String itemId;

		public AfterLoadedJob(String itemId) {
			this.itemId = itemId;
		}

		protected abstract void work();
	}

	public interface OnImageClickListener {
		void onImageClick(String imageId);
	}

	/**
	 * A main-looper handler, so WebView calls and listener callbacks run on the UI thread
	 * whichever thread calls in.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AfterLoadedJob> jobs = new ArrayList<AfterLoadedJob>();
	private volatile String itemId;
	private boolean loaded;
	private OnImageClickListener onImageClickListener;

	public ArticlePage(Context context, AttributeSet attrs) {
		super(context, attrs);
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				runJobs();
			}
		});
		addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void onImageClick(final String imageId) {
				// Bridge methods run on a WebView background thread, so the listener is reached
				// through the handler.
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (onImageClickListener != null) {
							onImageClickListener.onImageClick(imageId);
						}
					}
				});
			}
		}, "page");
	}

	public String getItemId() {
		return itemId;
	}

	public void setOnImageClickListener(OnImageClickListener onImageClickListener) {
		this.onImageClickListener = onImageClickListener;
	}

	/**
	 * json holds the counts, "content", "textSize" in px, "isNightMode" and "style".
	 */
	public void setContent(final String itemId, final String json) {
		synchronized (jobs) {
			this.itemId = itemId;
			// Cleared under the lock so that jobs added from now on wait for the new page instead
			// of running against the old one.
			loaded = false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject data = new JSONObject(json);
					// A missing or mistyped key throws a JSONException and the error page is shown
					// instead. The counts commentCount 3 and weiboCommentCount 4 display as 7.
					String html = "<html><head><meta charset='utf-8'><style>body{font-size:" + data.getDouble("textSize")
							+ "px}.night{background:#222;color:#aaa}.liked{color:#e33}img{max-width:100%}</style><script>"
							+ SCRIPT + "</script></head><body class='style" + data.getInt("style")
							+ (data.getBoolean("isNightMode") ? " night" : "") + "'><div><span id='likes'"
							+ (data.getBoolean("isLikedByLoginUser") ? " class='liked'" : "") + ">" + data.getLong("likeCount")
							+ "</span> &#9829; <span id='comments'>" + (data.getLong("commentCount") + data.getLong("weiboCommentCount"))
							+ "</span> &#9998;</div>" + data.getString("content") + "</body></html>";
					// Using the server base url lets relative links and images in the content
					// resolve against the server.
					loadDataWithBaseURL(HttpHelper.getBaseUrl(), html, "text/html", "utf-8", null);
				} catch (JSONException e) {
					showError();
				}
			}
		});
	}

	/**
	 * Runs the job once the page of its item has loaded.
	 */
	public void addJob(AfterLoadedJob job) {
		synchronized (jobs) {
			jobs.add(job);
			// Until the page has loaded, the job waits for onPageFinished. After that it runs
			// right away on the calling thread, together with any other jobs for the current item.
			if (!loaded) {
				return;
			}
		}
		runJobs();
	}

	private void runJobs() {
		List<AfterLoadedJob> ready = new ArrayList<AfterLoadedJob>();
		synchronized (jobs) {
			// Any finished page marks the page loaded, the error page included.
			loaded = true;
			for (Iterator<AfterLoadedJob> it = jobs.iterator(); it.hasNext();) {
				AfterLoadedJob job = it.next();
				// Jobs for other items stay queued until a page for their own item finishes.
				if (job.itemId.equals(itemId)) {
					ready.add(job);
					it.remove();
				}
			}
		}
		// Jobs run outside the lock, so slow work does not block threads calling setContent or
		// addJob.
		for (AfterLoadedJob job : ready) {
			job.work();
		}
	}

	private void runScript(final String script) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadUrl("javascript:" + script);
			}
		});
	}

	private static String quote(String s) {
		// Escapes quotes and backslashes so the value becomes a single JavaScript string literal;
		// e.g. it's becomes 'it\'s'.
		return "'" + StringEscapeUtils.escapeJavaScript(s) + "'";
	}

	public void setArticleInfo(String itemId, String json) {
		// A reply for an article that is no longer shown changes nothing. The json is inserted raw
		// as a script object.
		if (itemId.equals(this.itemId)) {
			runScript("setArticleInfo(" + json + ")");
		}
	}

	public void updateLikeState(boolean liked) {
		runScript("updateLikeState(" + liked + ")");
	}

	public void updateCommentsCount(String itemId, String count) {
		if (itemId.equals(this.itemId)) {
			runScript("updateCommentsCount(" + quote(count) + ")");
		}
	}

	public void replaceImageSrc(String url, String localPath) {
		runScript("replaceImageSrc(" + quote(url) + "," + quote(localPath.length() == 0 ? "" : "file://" + localPath) + ")");
	}

	public void showError() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadDataWithBaseURL(null, "<html><body><p>" + getContext().getString(com.qualeto.android.commons.R.string.toast_load_error)
						+ "</p></body></html>", "text/html", "utf-8", null);
			}
		});
	}

	public void updateSkins(SkinMode skinMode) {
		// The view's own background also changes, so it matches the night body colour.
		setBackgroundColor(skinMode == SkinMode.NIGHT ? Color.rgb(0x22, 0x22, 0x22) : Color.WHITE);
		runScript("setNightMode(" + (skinMode == SkinMode.NIGHT) + ")");
	}
}
