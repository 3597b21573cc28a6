package com.qualeto.android.model.service;

import java.util.concurrent.ExecutorService;

/**
 * A service that runs its work on its own executor, registered with the ExecutorManager.
 */
public abstract class ThreadPoolService {
	protected ThreadPoolService(ExecutorManager executorManager) {
		executorManager.register(this);
	}

	public abstract ExecutorService getExecutor();
}
