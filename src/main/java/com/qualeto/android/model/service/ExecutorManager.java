package com.qualeto.android.model.service;

import android.content.Context;

/**
 * Handed to every thread pool service of the app; each service owns its executor.
 */
public class ExecutorManager {
	public ExecutorManager(Context context) {
	}
}
