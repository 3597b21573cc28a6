/*
 * Loads the page at the "url" extra into a WebView created in code and added to the layout's
 * container, under a top bar titled with the "name" extra. startFrom builds the intent with both
 * extras.
 */
package com.qualeto.android.controller.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.view.TopBar;

/**
 * A web page ("url") under a top bar titled "name".
 */
public class BaseWebViewActivity extends TrackedRoboActivity {
	@Inject
	private TopBar topBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_view);
		topBar.setTitle(getIntent().getStringExtra("name"));
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		((ViewGroup) findViewById(R.id.container)).addView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	public static void startFrom(Context context, String name, String url) {
		context.startActivity(new Intent(context, BaseWebViewActivity.class).putExtra("name", name).putExtra("url", url));
	}
}
