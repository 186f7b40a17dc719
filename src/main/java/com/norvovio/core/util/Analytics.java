/*
 * Sends custom events to Fabric Answers and logs them locally, gated by a boolean resource flag.
 * initAnalytics reads the flag and starts Fabric only when it is set. Each log method checks the
 * same flag, so initAnalytics must run before any of them: the Boolean stays null until then, and
 * unboxing a null throws. Null city names are sent as empty attribute values but logged locally as
 * "null".
 */
package com.norvovio.core.util;

import android.content.Context;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.norvovio.core.R;

import io.fabric.sdk.android.Fabric;

/**
 * Helper class for log metric analytics
 *
 */
public class Analytics {
    private static Boolean analyticsEnabled;
    //Events
    private static String citySwitchEvent = "CITY_SWITCH";
    private static String cityKey = "CITY";
    private static String toKey = "TO";
    private static String fromKey = "FROM";
    private static String appStartedEvent = "APP_STARTED";
    private static String scheduleViewAddedFavEvent = "SCHEDULE_VIEW_ADDED_FAV_EVENT";
    private static String showedScheduleViewEvent = "SHOWED_SCHEDULE_VIEW";
    private static String pinStyleKey = "PIN_STYLE";
    private static String pinStyleChangedEvent = "PIN_STYLE_CHANGED";
    

    public static String waterGlassPinStyle = "WaterGlass";
    public static String arrowArcPinStyle = "ArrowArc";
    private static String logTag = "MetricUtils";

    public static void initAnalytics(Context context) {
        // The flag is read from resources only on the first call. Later calls reuse it and, when
        // it is enabled, call Fabric.with again.
        if (analyticsEnabled == null) {
            analyticsEnabled = context.getResources().getBoolean( R.bool.analytics_logevents );
        }

        if (analyticsEnabled) {
            Fabric.with(context, new Answers());
        }
    }

    /**
     * Example: logCitySwitch("A", null) logs "CITY_SWITCH Args: from: A To: null" but sends TO as
     * an empty string.
     */
    public static void logCitySwitch(String fromCity, String toCity) {
        if (analyticsEnabled) {
            Logger.logInfo(logTag, citySwitchEvent + " Args: from: " + fromCity + " To: " + toCity);
            Answers.getInstance().logCustom(new CustomEvent(citySwitchEvent)
                    .putCustomAttribute(fromKey, CoreUtils.emptyIfNull(fromCity))
                    .putCustomAttribute(toKey, CoreUtils.emptyIfNull(toCity)));
        }
    }


    public static void logAppStarted(String cityName) {
        if (analyticsEnabled) {
            Logger.logInfo(logTag, appStartedEvent + " Args: " + cityName);
            Answers.getInstance().logCustom(new CustomEvent(appStartedEvent)
                    .putCustomAttribute(cityKey, CoreUtils.emptyIfNull(cityName)));
        }
    }
}
