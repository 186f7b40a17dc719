/*
 * Runs doInBackground2 once on a background thread and hands the result back through a shared
 * Handler, which calls onPostExecute or, after cancellation, onCancelledResult. A FutureTask wraps
 * the worker Callable; the worker posts its own result, and the future's done() posts again only
 * if the shared flag is still unset. By default tasks pass through SerialExecutor, which queues
 * them and feeds them one at a time to a pool of at most one thread. Each instance moves from
 * PENDING to RUNNING to FINISHED and can be executed once.
 */
package com.norvovio.core.async;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background task in the manner of Android's AsyncTask; tasks run serially by default and
 * results are delivered through a Handler
 */
public abstract class AsyncTask2<Params,Progress,Result> {
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            return new Thread(r, "WLAsyncTask #" + threadNumber.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core size 0 and maximum 1 with an unbounded queue: at most one worker thread exists, and it
     * ends after 60 idle seconds.
     */
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 60, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
    public static final Executor serialExecutor = new SerialExecutor();
    /**
     * Created when the class initializes; a no-argument Handler binds to that thread's Looper, and
     * finish and the result callbacks run there.
     */
    private static final ResultHandler handler = new ResultHandler();
    private volatile Status status = Status.PENDING;
    private final AtomicBoolean cancelled = new AtomicBoolean();
    private static volatile Executor defaultExecutor = serialExecutor;

    private final WorkerTask<Params, Result> worker = new WorkerTask<Params, Result>() {
        public Result call() {
            // Setting the flag first keeps done() from posting a second result for any call that
            // reached this point; the result is posted just below instead.
            cancelled.set(true);
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            return postResult(doInBackground2(params));
        }

    };


    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override protected void done() {
            try {
                Result result= get();
                postResultIfNotCancelled(result);
            }
            catch (InterruptedException e) {
                Log.w("WLAsyncTask", e);
            }
            catch (ExecutionException e) {
                // Rethrows a doInBackground2 failure wrapped in RuntimeException on the worker
                // thread, so no result is posted for it.
                throw new RuntimeException("An error occured while executing doInBackground()", e.getCause());
            }
            catch (CancellationException e) {
                // A cancelled future has no result; null is posted only when call() never started,
                // since otherwise the flag is already set, and finish then routes it to
                // onCancelledResult.
                postResultIfNotCancelled(null);
            }
            catch (Throwable t) {
                throw new RuntimeException("An error occured while executing doInBackground()", t);
            }
        }

    };

    private void postResultIfNotCancelled(Result result) {
        if (!cancelled.get())
            postResult(result);
    }
    private Result postResult(Result result) {
        // Message code 1 tells ResultHandler to call finish with this result on the handler's
        // thread.
        handler.obtainMessage(1, new TaskMessage<Result>(this, result)).sendToTarget();
        return result;
    }

    protected abstract Result doInBackground2(Params... params);
    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onProgressUpdate(Progress... values) {
    }

    protected void onCancelledResult(Result result) {
        onCancelled();
    }

    protected void onCancelled() {
    }

    public final boolean isCancelled() {
        return future.isCancelled();
    }

    public AsyncTask2<Params, Progress,Result> execute(Params... params) {
        return executeOnExecutor(defaultExecutor, params);
    }

    public final AsyncTask2<Params, Progress,Result> executeOnExecutor(Executor exec, Params... params) {
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case FINISHED:
                    throw new IllegalStateException("Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }

        // Status becomes RUNNING before onPreExecute, so a second execute made from inside it
        // already throws.
        status = Status.RUNNING;
        onPreExecute();
        // Stored before submission, since the worker thread reads the params in call().
        worker.params = params;

        exec.execute(future);
        return this;
    }

    private void finish(Result result) {
        if (isCancelled())
            onCancelledResult(result);
        else
            onPostExecute(result);
        // Set after the callback, so status is still RUNNING while onPostExecute or
        // onCancelledResult runs.
        status = Status.FINISHED;
    }

    private static class SerialExecutor implements Executor {
        final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
        Runnable active;
        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                public void run() {
                    // Calling scheduleNext in finally lets the next queued task start even when
                    // this one throws.
                    try { command.run(); }
                    finally { scheduleNext(); }
                }
            });
            // active is null only when no wrapped task has been handed off, so the queue is
            // started only while idle.
            if (active == null)
                scheduleNext();
        }

        protected synchronized void scheduleNext() {
            if ((active = tasks.poll()) != null)
                threadPoolExecutor.execute(active);
        }
    }

    public static enum Status {
        PENDING,
        RUNNING,
        FINISHED
    }

    private static abstract class WorkerTask<Params, Result> implements Callable<Result> {
        Params[] params;
    }

    private static class ResultHandler extends Handler {
        @Override public void handleMessage(Message message) {
            TaskMessage<?> aResult = (TaskMessage<?>)message.obj;
            switch (message.what) {
                case 1:
                    // Code 1 carries a single result in params[0]; code 2 passes all values to
                    // onProgressUpdate.
                    aResult.task.finish(aResult.params[0]);
                    break;
                case 2:
                    aResult.task.onProgressUpdate(aResult.params);
                    break;
            }
        }
    }

    private static class TaskMessage<Data> {
        final AsyncTask2 task;
        final Data[] params;
        TaskMessage(AsyncTask2 task, Data... params) {
            this.task= task;
            this.params= params;
        }
    }
}
