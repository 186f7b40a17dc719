/*
 * Static typed accessors over one private SharedPreferences file, held in the inherited prefs
 * field. They cover the selected city, four map colours with their position and shade choices, the
 * pin style, and per-city keys. initPreferences must run before any other method, since every
 * accessor dereferences prefs; its first call also migrates old data. The colour methods take a
 * slot number: 0 text, 1 bike, 2 dock, 3 background. Any other number writes nothing and reads 0.
 */
package com.norvovio.android.spotcycle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.norvovio.core.util.PrefsStore;

@SuppressLint("CommitPrefEdits")
@SuppressWarnings("deprecation")
public class SpotPreferences extends PrefsStore {

    private static final String PREF_CITY_ID = "CITY_ID";

    /**
     * Matches the name that SpotApplication.getPreferencesName returns.
     */
    public static final String PREF_NAME = "spot_preferences";

    public static final String COLOR_KEY_TEXTCOLOR = "COLOR_KEY_TEXTCOLOR";
    public static final String COLOR_KEY_BIKECOLOR = "COLOR_KEY_BIKECOLOR";
    public static final String COLOR_KEY_DOCKCOLOR = "COLOR_KEY_DOCKCOLOR";
    public static final String COLOR_KEY_BACKGROUNDCOLOR = "COLOR_KEY_BACKGROUNDCOLOR";

    /**
     * Stored separately from the colour value itself, one per slot.
     */
    public static final String COLOR_KEY_TEXTCOLOR_POSITION = "COLOR_KEY_TEXTCOLOR_POSITION";
    public static final String COLOR_KEY_BIKECOLOR_POSITION = "COLOR_KEY_BIKECOLOR_POSITION";
    public static final String COLOR_KEY_DOCKCOLOR_POSITION = "COLOR_KEY_DOCKCOLOR_POSITION";
    public static final String COLOR_KEY_BACKGROUNDCOLOR_POSITION = "COLOR_KEY_BACKGROUNDCOLOR_POSITION";

    /**
     * Only the key strings matter for stored data; the text key's string has a PREF_ prefix the
     * other three lack, and changing any string here leaves values saved under the old key unread.
     */
    public static final String PREF_COLOR_KEY_TEXT_SHADE_POSITION = "PREF_COLOR_KEY_TEXT_SHADE_POSITION";
    public static final String COLOR_KEY_BACKGROUNDSHADE_POSITION = "COLOR_KEY_BACKGROUNDSHADE_POSITION";
    public static final String COLOR_KEY_BIKESHADE_POSITION = "COLOR_KEY_BIKESHADE_POSITION";
    public static final String COLOR_KEY_DOCKSHADE_POSITION = "COLOR_KEY_DOCKSHADE_POSITION";

    /**
     * The text default has no alpha digits, so Color.parseColor treats it as fully opaque.
     */
    public static final int defaultTextColor = 			Color.parseColor("#FFFFFF");
    public static final int defaultBikeColor = 			Color.parseColor("#FFD32E2E");
    public static final int defaultDockColor = 			Color.parseColor("#FF2096F3");
    public static final int defaultBackgroundColor = 	Color.parseColor("#FF222938");

    public static final String PREF_PINSTYLE = "PrefPinStyle";

    public static void initPreferences(Context context) {
        // Only the first call opens the file and migrates it; later calls do nothing, even with a
        // different context.
        if (prefs == null) {
            prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            migratePreferences(context);
        }
    }

    public static String getCityId()
    {
        // Returns null when no city has been chosen.
        return prefs.getString(PREF_CITY_ID, null);
    }

    public static void setCityId(String cityId)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_CITY_ID, cityId);
        applyEditor(editor);
    }

    public static void setColor(int color, int method) {
        SharedPreferences.Editor editor = prefs.edit();
        // An unknown slot still applies an editor that has no changes.
        switch (method) {
            case 0:
                editor.putInt(COLOR_KEY_TEXTCOLOR, color);
                break;
            case 1:
                editor.putInt(COLOR_KEY_BIKECOLOR, color);
                break;
            case 2:
                editor.putInt(COLOR_KEY_DOCKCOLOR, color);
                break;
            case 3:
                editor.putInt(COLOR_KEY_BACKGROUNDCOLOR, color);
                break;
        }
        applyEditor(editor);
    }

    public static int getColor(int method) {
        int color = 0;
        // Falls back to the slot's default colour; for example, slot 1 returns defaultBikeColor
        // until setColor(c, 1) stores a value.
        switch (method) {
            case 0:
                color = prefs.getInt(COLOR_KEY_TEXTCOLOR, defaultTextColor);
                break;
            case 1:
                color = prefs.getInt(COLOR_KEY_BIKECOLOR, defaultBikeColor);
                break;
            case 2:
                color = prefs.getInt(COLOR_KEY_DOCKCOLOR, defaultDockColor);
                break;
            case 3:
                color = prefs.getInt(COLOR_KEY_BACKGROUNDCOLOR, defaultBackgroundColor);
                break;
        }
        return color;
    }

    public static void setColorPosition(int position, int method) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (method) {
            case 0:
                editor.putInt(COLOR_KEY_TEXTCOLOR_POSITION, position);
                break;
            case 1:
                editor.putInt(COLOR_KEY_BIKECOLOR_POSITION, position);
                break;
            case 2:
                editor.putInt(COLOR_KEY_DOCKCOLOR_POSITION, position);
                break;
            case 3:
                editor.putInt(COLOR_KEY_BACKGROUNDCOLOR_POSITION, position);
                break;
        }
        applyEditor(editor);
    }

    public static int getColorPosition(int method) {
        int position = 0;
        // These defaults are fixed numbers, not derived from the default colours above, so
        // changing a default colour does not move its default position.
        switch (method) {
            case 0:
                position = prefs.getInt(COLOR_KEY_TEXTCOLOR_POSITION, 0);
                break;
            case 1:
                position = prefs.getInt(COLOR_KEY_BIKECOLOR_POSITION, 19);
                break;
            case 2:
                position = prefs.getInt(COLOR_KEY_DOCKCOLOR_POSITION, 14);
                break;
            case 3:
                position = prefs.getInt(COLOR_KEY_BACKGROUNDCOLOR_POSITION, 2);
                break;
        }
        return position;
    }

    public static void setShadePosition(int position, int method) {
        SharedPreferences.Editor editor = prefs.edit();
        switch (method) {
            case 0:
                editor.putInt(PREF_COLOR_KEY_TEXT_SHADE_POSITION, position);
                break;
            case 1:
                editor.putInt(COLOR_KEY_BIKESHADE_POSITION, position);
                break;
            case 2:
                editor.putInt(COLOR_KEY_DOCKSHADE_POSITION, position);
                break;
            case 3:
                editor.putInt(COLOR_KEY_BACKGROUNDSHADE_POSITION, position);
                break;
        }
        applyEditor(editor);
    }

    public static int getShadePosition(int method) {
        int position = 0;
        // Text defaults to shade 1, and the other three slots default to shade 3.
        switch (method) {
            case 0:
                position = prefs.getInt(PREF_COLOR_KEY_TEXT_SHADE_POSITION, 1);
                break;
            case 1:
                position = prefs.getInt(COLOR_KEY_BIKESHADE_POSITION, 3);
                break;
            case 2:
                position = prefs.getInt(COLOR_KEY_DOCKSHADE_POSITION, 3);
                break;
            case 3:
                position = prefs.getInt(COLOR_KEY_BACKGROUNDSHADE_POSITION, 3);
                break;
        }
        return position;
    }

    /**
     * Removes all twelve colour, position and shade keys, so every getter falls back to its
     * default. The pin style and city are kept.
     */
    public static void clearColors() {

        SharedPreferences.Editor editor = prefs.edit();

        editor.remove(COLOR_KEY_TEXTCOLOR);
        editor.remove(COLOR_KEY_BACKGROUNDCOLOR);
        editor.remove(COLOR_KEY_BIKECOLOR);
        editor.remove(COLOR_KEY_DOCKCOLOR);

        editor.remove(COLOR_KEY_TEXTCOLOR_POSITION);
        editor.remove(COLOR_KEY_BACKGROUNDCOLOR_POSITION);
        editor.remove(COLOR_KEY_BIKECOLOR_POSITION);
        editor.remove(COLOR_KEY_DOCKCOLOR_POSITION);

        editor.remove(PREF_COLOR_KEY_TEXT_SHADE_POSITION);
        editor.remove(COLOR_KEY_BACKGROUNDSHADE_POSITION);
        editor.remove(COLOR_KEY_BIKESHADE_POSITION);
        editor.remove(COLOR_KEY_DOCKSHADE_POSITION);

        editor.apply();
    }

    public static void setPinStyle(int pinStyle) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_PINSTYLE, pinStyle);
        applyEditor(editor);
    }

    public static int getPinStyle() {
        // Defaults to 2 when never set.
        return prefs.getInt(PREF_PINSTYLE, 2);
    }

    /**
     * Removes this city's per-city keys. The cityId must directly follow the key's prefix, so
     * cityId "1" does not match a key like "BP_ENABLED_12".
     */
    public static void clearFavoritesPrefs(String cityId) {
        SharedPreferences.Editor editor = null;

        // The loop only queues removals on the editor, which is created lazily, so nothing is
        // written when no key matches. For cityId "7", "FAV_GRPS_DEFAULT_CREATED_7_a" is removed
        // and "FAV_GRPS_DEFAULT_CREATED_70_a" is kept.
        for (String key: prefs.getAll().keySet()) {
            if (key.startsWith("FAV_GRPS_DEFAULT_CREATED_" + cityId + "_")
                    || key.equals("BP_ENABLED_" + cityId)
                    || key.startsWith("MAP_POIS_OVERLAY_" + cityId + "_")) {

                if (editor == null) {
                    editor = prefs.edit();
                }

                editor.remove(key);
            }
        }

        if (editor != null) {
            applyEditor(editor);
        }
    }

    public static void migratePreferences(Context context) {
        int curVersion = getPrefVersion();
        // Stored versions of 2 or higher are left alone.
        if (curVersion < 2) {
            resetPreservingSettings();
            setPrefVersion(2);
        }
    }

    /**
     * Every kept value is read before clearAll, then written back afterwards. apply updates the
     * in-memory values at once, so the writes after the clear are not lost.
     */
    public static void resetPreservingSettings() {
        String prevCityId = prefs.getString(PREF_CITY_ID, null);
        String prevMeasurementSys = prefs.getString("MEASUREMENT_SYS", null);
        boolean prevNotificationsEnabled = prefs.getBoolean("RT_NOTIFICATIONS", false);
        boolean prevVibrateEnabled = prefs.getBoolean("RT_VIBRATE", false);
        boolean prevSoundEnabled = prefs.getBoolean("RT_SOUND", false);
        boolean prevAutoStopOnExpiry = prefs.getBoolean("RT_AUTO_STOP_ON_EXPIRY", false);
        // Default is 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. These five alarm keys are
        // always written back, so they exist after a reset even if they were never set.
        long prevDuration = prefs.getLong("RT_DURATION", 30 * 60 * 1000L);
        clearAll();
        if (prevCityId != null) {
            setCityId(prevCityId);
        }
        if (prevMeasurementSys != null) {
            // MEASUREMENT_SYS is stored as a string and restored as an int, so a non-numeric
            // stored value throws NumberFormatException here.
            setMeasurementSystem(Integer.parseInt(prevMeasurementSys));
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RT_NOTIFICATIONS", prevNotificationsEnabled);
        editor.putBoolean("RT_VIBRATE", prevVibrateEnabled);
        editor.putBoolean("RT_SOUND", prevSoundEnabled);
        editor.putBoolean("RT_AUTO_STOP_ON_EXPIRY", prevAutoStopOnExpiry);
        editor.putLong("RT_DURATION", prevDuration);
        editor.apply();
    }

    public static void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every key in the file, including the city id.
        editor.clear();
        editor.apply();
    }
}
