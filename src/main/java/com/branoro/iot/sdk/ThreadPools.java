/*
 * Lazily creates two shared executors, one single-threaded and one cached, each built at most once
 * under the class lock with named daemon threads that do not keep the process alive;
 * getDefaultExecutor returns the cached one.
 */
package com.branoro.iot.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPools {
	public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
	private static ExecutorService singleThreadPool;
	private static ExecutorService cachedThreadPool;

	public static ExecutorService getSingleThreadExecutor() {
		if (singleThreadPool == null) {
			synchronized (ThreadPools.class) {
				// The second check inside the lock keeps racing first callers from creating two
				// executors.
				if (singleThreadPool == null) {
					singleThreadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r,"SLK_ThreadPool");
							thread.setDaemon(true);
							return thread;
						}
					});
				}
			}
		}
		return singleThreadPool;
	}

	public static ExecutorService getDefaultExecutor(){
		return getCachedExecutor();
	}

	public static ExecutorService getCachedExecutor() {
		if (cachedThreadPool == null) {
			synchronized (ThreadPools.class) {
				if (cachedThreadPool == null) {
					cachedThreadPool = Executors.newCachedThreadPool(new ThreadFactory() {
						@Override
						public Thread newThread(Runnable r) {
							Thread thread = new Thread(r,"SLK_Cache_ThreadPool");
							thread.setDaemon(true);
							return thread;
						}
					});
				}
			}
		}
		return cachedThreadPool;
	}
	
	
}
