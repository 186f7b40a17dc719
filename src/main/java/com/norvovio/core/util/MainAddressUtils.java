/*
 * Lazily builds one shared address helper under a class-level lock, and swaps out the view-change
 * notifier only while it is built.
 */
package com.norvovio.core.util;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Process-wide AddressUtils.
 */
public final class MainAddressUtils extends AddressUtils {

    private static MainAddressUtils instance = null;

    private MainAddressUtils() {
    }

    /**
     * Synchronized so two threads cannot both see a null instance and build two.
     */
    public static synchronized MainAddressUtils getInstance(Context context) {
        if (instance == null) {
            // As in GeoLocationUtils: construction does not report to the caller's notifier.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new MainAddressUtils();
            // Puts the caller's notifier back, so its own view binding keeps receiving changes.
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }
}
