package com.qualeto.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The gallery's pager; ImageGalleryActivity handles zoom and drag on its pages.
 */
public class ImageGalleryViewPager extends ViewPager {
	public ImageGalleryViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
