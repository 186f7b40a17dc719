package com.norvovio.core.util;

/**
 * Start-up hook, called once from CoreApplication.onCreate before anything else is set up.
 * Nothing in the app needs work done at that point, so init holds no steps; the application's
 * own set-up (analytics, preferences, components, location) follows it in onCreate.
 */
public final class StartupUtils {

    private StartupUtils() {
    }

    public static void init() {
    }
}
