/*
 * Fetches a legal text for a key and mode in the background and hands it to a callback that can be
 * detached and reattached, including after the task has finished.
 */
package com.norvovio.core.async;

import android.content.Context;

import com.norvovio.core.util.CoreUtils;

/**
 * Loads a text in the background and hands it to a callback
 */
public class DataLoadTask extends AsyncTask2<Void, Void, Void> {

    public interface Callback {
        void onTermsLoaded(String result);
    }

    private Callback callback;
    private String result;
    private final String key;
    private boolean finished;
    private Context context;
    private int mode;

    public DataLoadTask(Callback callback, String key, int mode, Context context) {
        this.callback = callback;
        this.key = key;
        this.mode = mode;
        this.context = context;
    }

    @Override protected Void doInBackground2(Void... params) {
        this.result = CoreUtils.getLegalText(key, mode, context);
        return null;
    }

    @Override protected void onPostExecute(Void result) {
        // Taking and clearing the callback first means each attached callback receives the text at
        // most once.
        Callback pending = callback;
        callback = null;
        if (pending != null && !isCancelled()) {
            pending.onTermsLoaded(this.result);
        }
        finished = true;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
        // A callback attached after completion receives the stored text at once; the null argument
        // is ignored because onPostExecute reads this.result.
        if (finished) onPostExecute(null);
    }

    public void clearCallback() {
        callback = null;
    }
}
