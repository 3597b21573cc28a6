package com.qualeto.android.model.service;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows every thread pool service of the app.
 */
public class ExecutorManager {
	private Context context;
	private List<ThreadPoolService> services = new ArrayList<ThreadPoolService>();

	public ExecutorManager(Context context) {
		this.context = context;
	}

	void register(ThreadPoolService service) {
		services.add(service);
	}
}
