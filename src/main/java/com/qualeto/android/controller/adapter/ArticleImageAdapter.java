/*
 * Pager adapter that creates one ArticleImageView per URL as pages are instantiated. It keeps the
 * live views in a map keyed by position so callers can reach them.
 */
package com.qualeto.android.controller.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.qualeto.android.view.ArticleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One picture per page, loaded by AQuery into its file cache.
 */
public class ArticleImageAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<String> urls;
	/**
	 * Holds only the pages the pager currently has instantiated: each is added in instantiateItem
	 * and removed in destroyItem.
	 */
	private Map<Integer, ArticleImageView> imgsMap = new HashMap<Integer, ArticleImageView>();

	public ArticleImageAdapter(Context context, ArrayList<String> urls) {
		this.context = context;
		this.urls = urls;
	}

	@Override
	public int getCount() {
		return urls.size();
	}

	public String getItem(int position) {
		return urls.get(position);
	}

	public Map<Integer, ArticleImageView> getImgsMap() {
		return imgsMap;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ArticleImageView view = new ArticleImageView(context);
		// The two true flags ask AQuery to cache the image in memory and in its file cache.
		new AQuery(context).id(view).image(urls.get(position), true, true);
		container.addView(view);
		imgsMap.put(position, view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		imgsMap.remove(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so an identity comparison is enough.
		return view == object;
	}
}
