/*
 * Keeps a list of inflated ArticlePage views so that a spare, not yet attached page is reused
 * before another is inflated. get hands out the newest page if it is detached, prepare inflates
 * and records a new one, and destroy frees every detached page while leaving at least one spare.
 */
package com.qualeto.android.model.service;

import android.content.Context;
import android.view.View;

import com.qualeto.android.commons.R;
import com.qualeto.android.model.helper.ImageLoader;
import com.qualeto.android.view.ArticlePage;

import java.util.LinkedList;
import java.util.NoSuchElementException;

public class ArticlePageFactory {
	private Context context;
	private LinkedList<ArticlePage> pages;
	private ImageLoader imageLoader;
	
	public ArticlePageFactory(Context context, ImageLoader imageLoader) {
		this.context = context;
		this.imageLoader = imageLoader;
		
		pages = new LinkedList<ArticlePage>();
	}
	
	public ArticlePage get() {
		ArticlePage page;
		// Only the last page is checked: with pages [A detached, B attached], get inflates a new
		// page C rather than reusing A.
		try {
			// getLast throws on an empty list, which is how the empty case reaches prepare.
			page = pages.getLast();
			if (page.getParent() != null) {
				page = prepare();
			}
		} catch (NoSuchElementException e) {
			page = prepare();
		}
		return page;
	}
	
	public void destroy() {
		// Walks backwards so that remove(i) shifts only entries already visited.
		for (int i = pages.size() - 1 ; i >= 0 ; i--) {
			ArticlePage page = pages.get(i);
			if (page.getParent() == null) {
				// 以前打开过但已经不显示的做一次清空
				page.destroy();
				pages.remove(i);
			}
		}
		
		if (pages.isEmpty()) {
			// 保证至少有一个备用的页面
			prepare();
		}
	}
	
	public ArticlePage prepare() {
		ArticlePage page = (ArticlePage) View.inflate(context, R.layout.article_page, null);
		page.updateSkins(imageLoader.skinMode());
		
		// Appending makes the new page the one that get inspects next.
		pages.add(page);
		return page;
	}
	
}
