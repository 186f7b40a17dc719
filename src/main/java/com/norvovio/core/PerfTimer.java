/*
 * Per-thread stopwatch for logging. start stores the current time under a name, and logReached or
 * logTook then logs the milliseconds elapsed since then, prefixed by the thread name. Timers
 * started on one thread are invisible to other threads; the DEFAULT variants use one fixed name.
 */
package com.norvovio.core;

import com.norvovio.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class PerfTimer {
    /**
     * Each thread lazily gets its own PerfTimer, so the HashMap inside it is touched by one thread
     * only and needs no lock.
     */
    private static final ThreadLocal<PerfTimer> threadTimer = new ThreadLocal<PerfTimer>() {
        @Override
        protected PerfTimer initialValue() {
            return create();
        }
        protected PerfTimer create() {
            return new PerfTimer();
        }
    };

    private Map<String, Long> startTimes = new HashMap<String, Long>();

    public static void start(String id) {
        PerfTimer perfTimer = threadTimer.get();
        // Calling start again with the same id restarts that timer from now.
        if (!perfTimer.startTimes.containsKey(id)) {
            perfTimer.startTimes.put(id, System.currentTimeMillis());
        } else {
            perfTimer.startTimes.remove(id);
            perfTimer.startTimes.put(id, System.currentTimeMillis());
        }
    }

    public static void startDefault() {
        start("DEFAULT");
    }

    public static void logReachedDefault(String log) {
        logReached("DEFAULT", log);
    }

    public static void logReached(String id, String log) {
        PerfTimer perfTimer = threadTimer.get();
        Long startTime = perfTimer.startTimes.get(id);
        // Started at 1000 ms and reached at 1250 ms, this logs "TIME 250 to reach" plus the
        // message; with no start for this id on this thread, it logs a warning and does not fail.
        if (startTime != null) {
            long milliSeconds = System.currentTimeMillis() - startTime;
            Logger.logWarning(id, Thread.currentThread().getName() + " TIME " + milliSeconds + " to reach " + log);
        } else {
            Logger.logWarning(id, Thread.currentThread().getName() + " TIME NO START TIME FOUND FOR id: " + id + "(" + log + ")");
        }
    }

    public static void logTookDefault(String log) {
        logTook("DEFAULT", log);
    }

    /**
     * Same lookup as logReached; only the wording of the logged line differs.
     */
    public static void logTook(String id, String log) {
        PerfTimer perfTimer = threadTimer.get();
        Long startTime = perfTimer.startTimes.get(id);
        if (startTime != null) {
            long milliSeconds = System.currentTimeMillis() - startTime;
            Logger.logWarning(id, Thread.currentThread().getName() + " TIME " + log + " took: " + milliSeconds);
        } else {
            Logger.logWarning(id, Thread.currentThread().getName() + " TIME NO START TIME FOUND FOR id: " + id + "(" + log + ")");
        }
    }

}
