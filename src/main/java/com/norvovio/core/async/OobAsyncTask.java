/*
 * Sends its subclasses' execute calls to a lazily created single-thread pool of its own instead of
 * AsyncTask2's serial default, so these tasks do not wait behind the shared queue.
 */
package com.norvovio.core.async;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Similar to {@link AsyncTask2} but allocates dedicated thread instead of common {@link AsyncTask2}
 * Pool. Thread is destroyed if unused.
 */
public abstract class OobAsyncTask<Params,Progress,Result> extends AsyncTask2<Params,Progress,Result> {
    private static ThreadPoolExecutor executor;

    @Override
    public AsyncTask2<Params,Progress,Result> execute(Params... params) {
        return executeOnExecutor(getThreadPoolExecutor(), params);
    }

    public static ThreadPoolExecutor getThreadPoolExecutor() {
        // Created on first use and then reused by every OobAsyncTask; with core size 0, its one
        // thread ends after 60 idle seconds.
        if (executor==null) {
            executor= new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new OobThreadFactory());
        }
        return executor;
    }

    private static class OobThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "OOB-AsyncTask #" + threadNumber.getAndIncrement());
        }
    }
}
