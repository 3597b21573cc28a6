/*
 * Subclasses ViewPager and only forwards both constructors to it, adding no behavior of its own.
 */
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;

public class OptionalPagingViewPager extends ViewPager {
	public OptionalPagingViewPager(Context context) {
		super(context);
	}

	public OptionalPagingViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
