/*
 * Two static helpers: execute hands a task to a shared thread pool, and runOnMainThread posts one
 * to the main thread's queue.
 */
package com.minonix.iportal.service.async;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread (a shared pool that grows as needed) or hands it back to the
 * main thread.
 */
public class AsyncUtil {

	/**
	 * A cached pool reuses idle threads and creates new ones when all are busy, so tasks never
	 * wait in a queue.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void execute(Runnable task) {
		executor.execute(task);
	}

	public static void runOnMainThread(Runnable task) {
		mainHandler.post(task);
	}

}
