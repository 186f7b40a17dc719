package com.norvovio.core.util;

/**
 * Fields are package-private and are driven by SpotTimer. A task can be scheduled once only, even
 * after it has run or been cancelled.
 */
public abstract class SpotTimerTask implements Runnable {

    /**
     * Whether this task has been cancelled. This state must be locked on {@code lock}.
     */
    boolean cancelled;
    
    /**
     * The time when this timer task should be scheduled next. This state must be locked on {@code lock}.
     */
    long nextRun;
    
    /**
     * The repeating interval of this timer task. This state must be locked on {@code lock}.
     */
    long period;
    
    /**
     * {@code true} if the task is repetitive and is scheduled at fixed rate, {@code false} otherwise.
     */
    boolean fixedRate;
    
    /** 
     * The lock object that must be used to read modify task state.
     */
    final Object lock = new Object();
    
    /**
     * The scheduled time of the most recent execution.
     */
    private long lastScheduled;

    /**
     * Creates a new task.
     */
    protected SpotTimerTask() {
    	
    }

    /**
     * Marks the the real deadline as the value of parameter {@code when}.
     * 
     * @param when the real deadline.
     */
    void setLastScheduled(long when) {
        synchronized (lock) {
            lastScheduled = when;
        }
    }
    
    /**
     * Returns {@code true} if the task is scheduled or has been run, {@code false} if not yet
     * scheduled.
     */
    boolean isScheduled() {
        synchronized (lock) {
            // A new task has both values at 0. lastScheduled keeps the task counted as scheduled
            // even after nextRun is reset.
            return nextRun > 0 || lastScheduled > 0;
        }
    }

    /**
     * Cancels the task. It will not be run again; if it is currently running,
     * that run is not interrupted.
     * 
     * @return {@code true} if the task was scheduled to run again and had not been
     * cancelled before, {@code false} otherwise.
     */
    public boolean cancel() {
        synchronized (lock) {
            // True only for the first cancel of a task that still has a pending run. The timer
            // drops cancelled tasks when they reach the head or on purge.
            boolean result = !cancelled && nextRun > 0;
            cancelled = true;
            return result;
        }
    }

    /**
     * The task to run.
     */
    public abstract void run();
}
