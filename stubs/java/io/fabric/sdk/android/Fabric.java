// Stand-in for Fabric's io.fabric.sdk.android.Fabric (Fabric is not served): keeps the kits it is
// given, so Answers.getInstance() finds its kit, and logs instead of reporting to a service.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Fabric {

    static final String TAG = "Fabric";

    private static final Map<Class<? extends Kit>, Kit> kits = new LinkedHashMap<Class<? extends Kit>, Kit>();

    private Fabric() {
    }

    /** Keeps the kits; a kit of a class already kept stays as it was. */
    public static synchronized void with(Context context, Kit... newKits) {
        for (Kit kit : newKits) {
            if (!kits.containsKey(kit.getClass())) {
                kits.put(kit.getClass(), kit);
                Log.i(TAG, "Initializing " + kit.getIdentifier() + " [Version: " + kit.getVersion() + "]");
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        return (T) kits.get(type);
    }
}
