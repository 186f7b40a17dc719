package com.norvovio.core.async;

import com.norvovio.core.util.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/***************************************************************************************************
 *
 *   Runs queued {@link Runnable} tasks on a background thread.
 *         - the same thread object persists between the tasks and is destroyed after pre-defined
 *           idle time
 *         - number of such thread is limited by one for each instance of BackgroundRunner
 *
 **************************************************************************************************/
public class BackgroundRunner
{
    private final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * One runner per priority; priority must be 0 or 1, and any other value throws
     * ArrayIndexOutOfBoundsException.
     */
    private static BackgroundRunner[] instances = new BackgroundRunner[2];
    private RunnerThread thread;

    private static final AtomicInteger threadCount = new AtomicInteger();

    private BackgroundRunner() {
    }


    public static synchronized BackgroundRunner getInstance(int priority) {
        if (instances[priority] == null) {
            instances[priority] = new BackgroundRunner();
        }

        return instances[priority];
    }

    public void enqueue(Runnable task) {
        synchronized(BackgroundRunner.this) {
            // offer on an unbounded queue always succeeds. The lock covers both the offer and the
            // thread check, and the exiting thread clears thread under the same lock, so a new
            // task never goes unnoticed.
            if (taskQueue.offer(task)) {
                if (this.thread == null) {
                    this.thread = new RunnerThread(threadCount.incrementAndGet());
                    this.thread.start();
                }
                else {
                    // Wakes the runner early from its idle wait.
                    this.notify();
                }
            }
        }
    }

    /** an instance of this class is the single thread that drains the task queue */
    private class RunnerThread extends Thread
    {
        private boolean idle = false;

        public RunnerThread(int nthread) {
            super("BG Runner #" + nthread);
        }

        @Override public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            do {
                Runnable task;
                synchronized (BackgroundRunner.this) {
                    // Two empty polls in a row, with about 10 s between them, end the thread; any
                    // task found in between resets idle.
                    if ((task= taskQueue.poll())==null) {
                        if (idle) {
                            // nothing arrived during the idle wait: end the thread, enqueue starts a new one
                            BackgroundRunner.this.thread = null;
                            return;
                        }
                        idle = true;

                        try {
                            // Releases the lock while waiting for up to 10000 ms; a notify from
                            // enqueue ends the wait early.
                            BackgroundRunner.this.wait(10000);
                        }
                        catch(Exception e) {}
                        continue;
                    }
                    else
                        idle = false;
                }

                try {
                    // Runs outside the lock so enqueue is not blocked; an exception is logged and
                    // the loop goes on with the next task.
                    task.run();
                }
                catch (Exception e) {
                    Logger.logWarning("Error running task", e);
                }
            }
            while (true);
        }




    }
}
