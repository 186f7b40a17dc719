package com.norvovio.core.util;

/**
 * VersionedValue is a value holder that notifies an optional listener
 * when the value changes and counts each change as a new version.
 *
 * @param <T> The type of objects the VersionedValue can contain.
 */
public class VersionedValue<T> {
    /**
     * Final reference, so a change means the contents were modified and then notifyChange was
     * called.
     */
    private final T value;
    private int version;

    private OnChangeListener<T> listener;
    private boolean notifyPending;

    /**
     * Create a new VersionedValue with the given initial
     * value. The listener can be set later if desired with a call to setListener().
     *
     * @param value The initial value contained in the VersionedValue.
     */
    public VersionedValue(T value) {
        this.value = value;
    }

    public int getVersion() {
        return this.version;
    }

    /**
     * Listen for changes to this VersionedValue. The listener will be notified with a new value whenever
     * notifyChange() is called.
     *
     * @param listener A callback that will be used to notify when the value has changed. Passing null will
     * remove any previously added listeners.
     */
    public void setListener(OnChangeListener<T> listener) {
        this.listener = listener;
        // A change made while no listener was set is delivered once to the next listener.
        if (notifyPending) {
            notifyChange();
        }
    }

    /**
     * Set the listener and notify it right away if it is non-null and the
     * version differs from the one the caller knows about.
     *
     * @param newListener The new value for the listener.
     * @param lastKnownVersion The last version of the value that the caller knows about.
     */
    public void setListenerIfChanged(OnChangeListener<T> newListener, int lastKnownVersion) {
        this.listener = newListener;
        // Delivery goes through notifyChange, so it also advances the version by one.
        if (this.listener != null && version != lastKnownVersion) {
            notifyChange();
        }
    }

    /** Mark the contents as modified, and notify the listener. */
    @Deprecated
    public void notifyChange() {
        // The version advances even when no listener is set.
        version += 1;
        if (listener != null) {
            notifyPending = false;
            listener.onChange(value);
        } else {
            notifyPending = true;
        }
    }

    /** Calls notifyChange() on the main thread. */
    public void notifyChangeSafely() {
        // Off the main thread, the notification runs later through a NotifyChangeTask rather than
        // here.
        if (ViewUtils.isMainThread()) {
            notifyChange();
        } else {
            org.androidannotations.api.UiThreadExecutor.runTask("", new NotifyChangeTask<T>(this), 0L);
        }
    }

    private static class NotifyChangeTask<T> extends WeakRunnable {
        public NotifyChangeTask(VersionedValue<T> value) {
            super(value);
        }

        @Override
        public void run(Object receiver) {
            notifyOwner((VersionedValue<T>) receiver);
        }

        public void notifyOwner(VersionedValue<T> value) {
            value.notifyChange();
        }
    }
}
