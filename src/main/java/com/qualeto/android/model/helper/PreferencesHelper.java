/*
 * Looks up values in the default SharedPreferences and casts them to the caller's class. Keys are
 * either strings or resource ids resolved to their entry names. Writing and clearing commit
 * synchronously.
 */
package com.qualeto.android.model.helper;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Reads and writes the app's default SharedPreferences; enums are kept by name.
 */
@Singleton
public class PreferencesHelper {
	private Application context;

	@Inject
	public PreferencesHelper(Application context) {
		this.context = context;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T get(Class<T> type, String key, T defaultValue) {
		Object value = preferences().getAll().get(key);
		if (value == null) {
			return defaultValue;
		}
		// A stored value of another type throws ClassCastException. An enum name that matches no
		// constant throws IllegalArgumentException.
		return type.isEnum() ? (T) Enum.valueOf((Class) type, value.toString()) : type.cast(value);
	}

	public <T> T get(Class<T> type, int resIdKey, T defaultValue) {
		// Example: a resource id whose entry name is "skin_mode" reads the "skin_mode" key.
		return get(type, context.getResources().getResourceEntryName(resIdKey), defaultValue);
	}

	public void set(String key, Enum<?> value) {
		preferences().edit().putString(key, value.name()).commit();
	}

	public void removeAll() {
		preferences().edit().clear().commit();
	}
}
