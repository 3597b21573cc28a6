package com.qualeto.android.util;

/**
 * A job for PriorityThreadPoolExecutor: its queue runs jobs in their compareTo order.
 */
public abstract class RunnableWithPriority<T> implements Runnable, Comparable<T> {
}
