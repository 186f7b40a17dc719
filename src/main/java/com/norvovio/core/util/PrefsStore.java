/*
 * Wraps one static SharedPreferences instance with typed getters and setters for app settings:
 * measurement units, map toggles, terms-of-use acceptance, refresh intervals, rental timer state
 * and one-time hint flags. Several keys append city, location, user or type ids to a fixed prefix,
 * so each id keeps its own value. Most setters pass their editor to applyEditor, which calls
 * apply() by reflection and falls back to commit() on a new thread; a few call commit() or apply()
 * directly. Every method dereferences prefs, so it must be assigned before the first call.
 */
package com.norvovio.core.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.norvovio.core.R;
import com.norvovio.core.bp.StorageType;
import com.norvovio.core.rentaltimer.alarm.AlarmSettings;

import java.lang.reflect.Method;

/**
 * <p>Encapsulates getting and setting values in the preference store.</p>
 * 
 */
@SuppressLint("CommitPrefEdits")
public class PrefsStore {
	/**
	 * Read by every accessor; volatile so an assignment made on one thread is visible to readers
	 * on others. As a static field it starts null, and any accessor called before it is set throws
	 * NullPointerException.
	 */
	protected volatile static SharedPreferences prefs;

	public static int getPrefVersion() {
	    // Returns 1 when the version has never been written.
	    return prefs.getInt("PREF_VERSION", 1); 
	}
	
	public static void setPrefVersion(int prefVersion) {
	    SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("PREF_VERSION", prefVersion);
        
        applyEditor(editor);
	}

	public static String getMapPinBundle() {
		return prefs.getString("MAP_PIN_BUNDLE", null);
	}
	
	public static int getMeasurementSystem() {
		int result; 
		String val;
		
		result = 0;
		
		// The value is stored as a string, not an int, so it is parsed back; a missing key reads
		// as "0", and text that does not parse leaves result at its initial 0.
		val = prefs.getString("MEASUREMENT_SYS", Integer.toString(0));
		
		try {
			result = Integer.valueOf(val);
		} catch (NumberFormatException nfe) {
		}
		
		return result;
	}
	
	public static void setMeasurementSystem(int systemId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("MEASUREMENT_SYS", Integer.toString(systemId));
		
		applyEditor(editor);
	}
	
	public static void setFavGroupsDefaultCreated(String cityId, String userId) {
		SharedPreferences.Editor editor = prefs.edit();
		
		// A null cityId or userId becomes the text "null" in the key, so such calls share one
		// flag.
		editor.putBoolean("FAV_GRPS_DEFAULT_CREATED_" + cityId + "_" + userId, true);
		// commit() writes synchronously on the calling thread instead of going through
		// applyEditor.
		editor.commit();
	}

	public static boolean isFavGroupsDefaultCreated(String cityId, String userId) {
		return prefs.getBoolean("FAV_GRPS_DEFAULT_CREATED_" + cityId + "_" + userId, false);
	}

    public static boolean isBpEnabled(String cityId) {
        // Each cityId has its own flag, off until set.
        return prefs.getBoolean("BP_ENABLED_" + cityId, false);
    }
    
    public static void setBpEnabled(String cityId, boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("BP_ENABLED_" + cityId, isEnabled);
        applyEditor(editor);
    }
    
    public static StorageType getBpLastStorage() {
        // The enum ordinal is stored, so reordering StorageType constants changes what existing
        // values mean; a stored number outside the enum's range makes the array lookup throw. With
        // nothing stored, EXTERNAL is returned.
        int value = prefs.getInt("BP_LAST_STORAGE", StorageType.EXTERNAL.ordinal());
        return StorageType.values()[value];
    }
    
    public static void setBpLastStorage(StorageType storageType) {
        prefs.edit().putInt("BP_LAST_STORAGE", storageType.ordinal()).commit();
    }


    public static AlarmSettings getRentalTimerSettings() {
        boolean notifications, vibrate, sound, autoStopOnExpiry;
        long duration;
        
        notifications = prefs.getBoolean("RT_NOTIFICATIONS", false);
        vibrate = prefs.getBoolean("RT_VIBRATE", false);
        sound = prefs.getBoolean("RT_SOUND", false);
        autoStopOnExpiry = prefs.getBoolean("RT_AUTO_STOP_ON_EXPIRY", false);
        // Same default as getRentalDuration, so both readers agree when no duration was stored.
        duration = prefs.getLong("RT_DURATION", 1800000L);
        
        return new AlarmSettings(notifications, vibrate, sound, autoStopOnExpiry, duration);
    }
    
    public static boolean isRentalFirstUse() {
        // Reads true until setRentalFirstUse(false) is written.
        return prefs.getBoolean("RT_FIRST_USE", true);
    }
    
    public static void setRentalFirstUse(boolean firstUse) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RT_FIRST_USE", firstUse);
        applyEditor(editor);
    }

    public static long getRentalDuration() {
        return prefs.getLong("RT_DURATION", 1800000L);
    }
    
    public static boolean isRentalRunning() {
        return prefs.getBoolean("RT_RUNNING", false);
    }
    
    public static long getRentalStartTime() {
        return prefs.getLong("RT_START_TIME", 0L);
    }
        
    public static void markRentalStarted(long startTime) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RT_RUNNING", true);
        editor.putLong("RT_START_TIME", startTime);
        // Resetting the flag lets a new run notify again.
        editor.putBoolean("RT_USER_NOTIFIED", false);
        applyEditor(editor);
    }
    
    public static boolean isRentalUserNotified() {
        // Defaults to true, so once clearRentalState removes the key the rental reads as already
        // notified.
        return prefs.getBoolean("RT_USER_NOTIFIED", true);
    }
    
    public static void setRentalUserNotified() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RT_USER_NOTIFIED", true);
        applyEditor(editor);
    }
    
    public static void clearRentalState() {
        SharedPreferences.Editor editor = prefs.edit();
        // Keys are removed rather than overwritten, so reads fall back to their defaults: not
        // running, start time 0, notified true.
        editor.remove("RT_RUNNING");
        editor.remove("RT_START_TIME");
        editor.remove("RT_USER_NOTIFIED");
        applyEditor(editor);
    }
    
	public static boolean isMapShowFavorites(String locationId) {
		return prefs.getBoolean("MAP_SHOW_FAVORITES_" + locationId, false);
	}
	
	public static void setMapShowFavorites(boolean isOn, String locationId) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("MAP_SHOW_FAVORITES_" + locationId, isOn);
		applyEditor(editor);
	}
    
    public static void setLastSearchCriteria(String searchString, String locationId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("LAST_SEARCH_CRITERIA_" + locationId, searchString);
        // Calls apply() directly instead of going through applyEditor.
        editor.apply();
    }
    
    public static String getLastSearchCriteria(String defaultString, String locationId) {
        return prefs.getString("LAST_SEARCH_CRITERIA_" + locationId, defaultString);
    }

    public static boolean isMapShowBikeKeyDispenser() {
        boolean result = prefs.getBoolean("MAP_SHOW_BIKE_KEY_DISPENSER", true);
        return result;
    }
    
    public static void setMapShowBikeKeyDispenser(boolean showBikeKeyDispensers) {
        SharedPreferences.Editor editor = prefs.edit();
        // Showing is the default, so true removes the key and only false is stored;
        // isMapShowBikeKeyDispenser then reads true for a missing key.
        if(showBikeKeyDispensers) {
        editor.remove("MAP_SHOW_BIKE_KEY_DISPENSER");            
        } else {
        editor.putBoolean("MAP_SHOW_BIKE_KEY_DISPENSER", showBikeKeyDispensers);
        }
        applyEditor(editor);
    }
    
    public static void setMapPoisOverlay(String cityId, String typeId, boolean isOn) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("MAP_POIS_OVERLAY_" + cityId + "_" + typeId, isOn);
        applyEditor(editor);
    }

    public static boolean isMapPoisOverlay(String cityId, String typeId, boolean defaultOverlay) {
        String key = "MAP_POIS_OVERLAY_" + cityId + "_" + typeId;
        // defaultOverlay decides the result only while this city and type key has never been
        // written.
        return prefs.getBoolean(key, defaultOverlay);
    }
    
    public static boolean isTermsOfUseAccepted(Context context) {
        boolean result;
        int termsOfUseVersionResId, termsOfUseLastVersionAccepted;

        result = false;

        // The required version comes from resources on each call, so it follows the app build
        // rather than stored data.
        termsOfUseVersionResId = context.getResources().getInteger(R.integer.app_terms_of_use_version);

        if (termsOfUseVersionResId == 0) {
            // Unversioned terms of use: check if the user accepted them
            result = prefs.getBoolean("TERMS_OF_USE_ACCEPTED", false);
        } else {
            // Look for the last version the user accepted
            // By default, we set the last version the user accepted as one before
            // of the latest terms of use version
            termsOfUseLastVersionAccepted = termsOfUseVersionResId - 1;
            // Example: a resource version of 3 with nothing stored gives the default 2, which
            // differs from 3, so the result is false; after acceptTermsOfUse stores 3 it becomes
            // true. Raising the resource to 4 makes the stored 3 stale, and the user must accept
            // again.
            termsOfUseLastVersionAccepted = prefs.getInt("PREF_TERMS_OF_USE_ACCEPTED_VERSION", termsOfUseLastVersionAccepted);

            // Check if the user accepted the latest version of the terms of use
            if (termsOfUseVersionResId == termsOfUseLastVersionAccepted) {
                result = true;
            }
        }

        return result;
    }

	public static void acceptTermsOfUse(Context context) {

		int termsOfUseVersionResId;
		SharedPreferences.Editor editor;

		termsOfUseVersionResId = context.getResources().getInteger(R.integer.app_terms_of_use_version);

		if (termsOfUseVersionResId == 0) {
			editor = prefs.edit().putBoolean("TERMS_OF_USE_ACCEPTED", true);
			applyEditor(editor);
		} else {
			editor = prefs.edit();
			// Drops the unversioned flag, so once the terms are versioned only the stored version
			// number decides acceptance.
			editor.remove("TERMS_OF_USE_ACCEPTED");
			
			editor.putInt("PREF_TERMS_OF_USE_ACCEPTED_VERSION", termsOfUseVersionResId);
			
			applyEditor(editor);
		}
	}
	
	/**
	 * @return the last Stations refresh interval.
	 */
	public static int getStationsRefreshInterval(int resourceDefault) {
		int result;
		
		result = - 1;
		// A missing key reads as resourceDefault, and text that does not parse also falls back to
		// resourceDefault, so the initial -1 is never returned.
		String refreshStr = prefs.getString("STATIONS_REFRESH_INTERVAL_TEST", Integer.toString(resourceDefault));
		try {
			result = Integer.parseInt(refreshStr);
		} catch (NumberFormatException nfe) {
			result = resourceDefault;
		}
		
		return result;
	}
	
	public static void setStationsRefreshInterval(int value) {
		// Stored as a string to match the parsing in getStationsRefreshInterval.
		applyEditor(prefs.edit().putString("STATIONS_REFRESH_INTERVAL_TEST", Integer.toString(value)));
	}

	public static boolean isRefreshSwitchManualToOneMinute() {
		boolean isForceSwitchManualU1ToOneMinute;
	    isForceSwitchManualU1ToOneMinute = prefs.getBoolean("PREF_REFRESH_SWITCH_MANUAL_TO_ONE_MINUTE", false);
		
		return isForceSwitchManualU1ToOneMinute; 	
	}

	public static void setRefreshSwitchManualToOneMinute(boolean value) {
	    applyEditor(prefs.edit().putBoolean("PREF_REFRESH_SWITCH_MANUAL_TO_ONE_MINUTE", value));
	}

	/**
	 * @return the last selected type, or 1 if not previously set.
	 */
	public static int getMapType() {
		return prefs.getInt("MAP_TYPE", 1);
	}
	
	/**
	 * Stores the last selected type for the map.
	 * @param i the selected type value.
	 */
	public static void setMapType(int i) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("MAP_TYPE", i);

		applyEditor(editor);
	}

	public static boolean isViewedLongPressBikeDockHint() {
		return prefs.getBoolean("VIEWED_LONG_PRESS_BIKE_DOCK_HINT", false);
	}
	
	public static void markLongPressBikeDockHintViewed() {
		// The flag is only ever set to true here; clearHintFlags is what resets it.
		applyEditor(prefs.edit().putBoolean("VIEWED_LONG_PRESS_BIKE_DOCK_HINT", true));
	}
    
    public static boolean isViewedSwipeFavoriteHint() {
        return prefs.getBoolean("PREF_VIEWED_SWIPE_FAVORITE_HINT", false);
    }
    
    public static void markSwipeFavoriteHintViewed() {
        applyEditor(prefs.edit().putBoolean("PREF_VIEWED_SWIPE_FAVORITE_HINT", true));
    }
    
	
    public static boolean isViewedDirectionBikeDockHint() {
        return prefs.getBoolean("VIEWED_DIRECTION_BIKE_DOCK_HINT", false);
    }
    
    public static void markDirectionBikeDockHintViewed() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("VIEWED_DIRECTION_BIKE_DOCK_HINT", true);
        // Calls apply() directly instead of going through applyEditor.
        editor.apply();
    }
    
    public static void clearHintFlags() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removing the three flags makes every hint read as not viewed, so each one shows again.
        editor.remove("VIEWED_LONG_PRESS_BIKE_DOCK_HINT");
        editor.remove("PREF_VIEWED_SWIPE_FAVORITE_HINT");
        editor.remove("VIEWED_DIRECTION_BIKE_DOCK_HINT");
        editor.apply();
    }
    
    /**
     * Looked up once and reused for every later editor; volatile so a lookup made on one thread is
     * seen by others.
     */
    private volatile static Method cachedApplyMethod;
    
    @Deprecated
    @SuppressWarnings("deprecation")
	public static void applyEditor(final SharedPreferences.Editor editor) {

        boolean methodSucceeded = false;
        
        // apply() is looked up only on Gingerbread or later; older platforms go straight to the
        // commit fallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                if (cachedApplyMethod == null) {
                    // Resolved from the concrete class of the first editor passed in;
                    // getDeclaredMethod finds only methods declared on that exact class, and when
                    // none is found it throws and control lands in the catch below.
                    cachedApplyMethod = editor.getClass().getDeclaredMethod("apply");
                }

                if (cachedApplyMethod != null) {
                    // On success the write is queued asynchronously and this method returns
                    // without waiting for it to reach disk.
                    cachedApplyMethod.invoke(editor);
                    methodSucceeded = true;
                } else {
                	Logger.logInfo("Could not find apply() falling back to commit()");
                }

            } catch (Exception e) {
            	Logger.logInfo("Could not invoke apply() falling back to commit()", e);
            }
        }

        // Reached when the platform is too old, or when the lookup or the invoke threw.
        if (methodSucceeded == false) {
            // Commit off the calling thread when apply() is unavailable
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    // The boolean result of commit() is discarded, and the caller has already
                    // returned by the time the write runs.
                    editor.commit();
                }
            })).start();
        }
    }
    

    /**
     * Gets the SharedPreferences instance used by this store.
     */
	public static SharedPreferences getPreferences() {
		// Exposes the same instance the typed accessors use, so callers can read keys directly.
		return prefs;
	}
}
