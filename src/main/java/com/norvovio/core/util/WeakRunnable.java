package com.norvovio.core.util;

import java.lang.ref.WeakReference;

/**
 * Holds its target weakly and calls {@link #run(Object)} only while the
 * target is still reachable; otherwise running does nothing.
 *
 * @param <T> the type of the referenced target
 */
public abstract class WeakRunnable<T> implements Runnable {
    private final WeakReference<T> mWeakReference;

    public WeakRunnable(final T callbackable) {
        mWeakReference = new WeakReference<T>(callbackable);
    }

    @Override
    final public void run() {
        // Reading the reference once into a local keeps the target reachable for the whole call,
        // even if it is collected later.
        final T callbackable = mWeakReference.get();
        if (callbackable != null) run(callbackable);
    }

    public abstract void run(final T callbackable);
}
