/*
 * Runnable that holds its fragment weakly and calls onRun only while the fragment is still
 * reachable and not destroyed, so a delayed task does nothing once the fragment is gone.
 */
package com.norvovio.core.ui;

import java.lang.ref.WeakReference;

public abstract class SafeFragmentTask<D extends Destroyable> implements Runnable {

    private final WeakReference<D> fragmentRef;

    public SafeFragmentTask(D fragment) {
        this.fragmentRef = new WeakReference<D>(fragment);
    }

    public final D getFragment() {
        D fragment = fragmentRef.get();
        // Null both when the reference was cleared and when isDestroyed() reports true.
        return fragment == null || fragment.isDestroyed() ? null : fragment;
    }

    @Override
    public final void run() {
        D fragment = getFragment();
        if (fragment != null) {
            onRun(fragment);
        }
    }

    /**
     * Does nothing by default; subclasses override it.
     */
    protected void onRun(D fragment) {
    }

}
