/*
 * Shows a toast from a string resource or from plain text; the resource form resolves the text and
 * delegates to the text form.
 */
package com.qualeto.android.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	public static void show(Context context, int resId, int duration) {
		show(context, context.getString(resId), duration);
	}

	public static void show(Context context, String text, int duration) {
		Toast.makeText(context, text, duration).show();
	}
}
