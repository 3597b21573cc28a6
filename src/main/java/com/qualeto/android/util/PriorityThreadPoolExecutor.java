package com.qualeto.android.util;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool whose queue hands out waiting RunnableWithPriority jobs in their compareTo order.
 */
public class PriorityThreadPoolExecutor<T extends RunnableWithPriority<T>> extends ThreadPoolExecutor {
	private final AtomicInteger index = new AtomicInteger();

	public PriorityThreadPoolExecutor(int threads) {
		super(threads, threads, 0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>());
	}

	public AtomicInteger getIndex() {
		return index;
	}
}
