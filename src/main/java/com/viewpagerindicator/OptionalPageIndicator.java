/*
 * Contract for a page indicator that follows an OptionalPagingViewPager's page changes, can start
 * at a given page, and passes those changes on to another listener.
 */
package com.viewpagerindicator;

import android.support.v4.view.OptionalPagingViewPager;
import android.support.v4.view.ViewPager;

public interface OptionalPageIndicator extends ViewPager.OnPageChangeListener {
	void setViewPager(OptionalPagingViewPager view);
	
	void setViewPager(OptionalPagingViewPager view, int initialPosition);

	void setCurrentItem(int item);

	void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

	void notifyDataSetChanged();
}
