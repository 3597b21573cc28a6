package com.qualeto.android.model.service;

import java.util.concurrent.ExecutorService;

/**
 * A service that runs its work on its own executor.
 */
public abstract class ThreadPoolService {
	protected ThreadPoolService(ExecutorManager executorManager) {
	}

	public abstract ExecutorService getExecutor();
}
