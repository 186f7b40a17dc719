/*
 * Posts SafeFragmentTask jobs to the UI thread executor under one fixed tag, at once or after a
 * delay, so they can later be cancelled together by that tag or by any other.
 */
package com.norvovio.core.ui;

import org.androidannotations.api.UiThreadExecutor;

public class TaggedTaskRunner {

    private String tag;

    public TaggedTaskRunner(String tag) {
        this.tag = tag;
    }

    public void post(SafeFragmentTask<? extends Destroyable> task) {
        postDelayed(task, 0L);
    }

    public void postDelayed(SafeFragmentTask<? extends Destroyable> task, long delayMillis) {
        UiThreadExecutor.runTask(tag, task, delayMillis);
    }

    public void cancelByTag(String customTag) {
        UiThreadExecutor.cancelAll(customTag);
    }

    public void cancelAll() {
        cancelByTag(tag);
    }
}
