package com.qualeto.android.model.helper;

import java.util.Map;

/**
 * Hears how a Sina Weibo single sign-on ended.
 */
public interface SinaSSOAuthListener {
	void onComplete(Map<String, Object> values);

	void onError(String error);

	void onCancel();
}
