package com.qualeto.android.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * A gallery picture that fits the screen and can be zoomed by a finger distance.
 */
public class ArticleImageView extends ImageView {
	public ArticleImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
	}

	/**
	 * Grows (or shrinks, for a negative distance) the picture around its centre; 0 fits it to the
	 * screen again.
	 */
	public void setScale(float distance) {
		if (distance == 0 || getWidth() == 0) {
			requestLayout();
			return;
		}
		int width = Math.max(getWidth() + (int) distance, 1);
		int height = getHeight() * width / getWidth();
		int left = getLeft() - (width - getWidth()) / 2;
		int top = getTop() - (height - getHeight()) / 2;
		layout(left, top, left + width, top + height);
	}
}
