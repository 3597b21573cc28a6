package com.qualeto.android.SITE.app_EB7rWPsc;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
	public final static boolean DEBUG = false;
}
