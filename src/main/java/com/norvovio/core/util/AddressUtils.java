package com.norvovio.core.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.norvovio.core.CoreApplication;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Reverse geocoding (position to address) with android.location.Geocoder, plus helpers that turn
 * an Address into display text. Lookups run on one background thread; results are delivered on
 * the main thread. MainAddressUtils is the shared instance.
 */
public class AddressUtils {

    /** The lookup has started; no address yet. */
    public static final int RESULT_FETCHING = 0;
    /** The lookup finished; the address is null when the position has none. */
    public static final int RESULT_OK = 1;
    /** No network, so no lookup is possible. */
    public static final int RESULT_NO_INTERNET = 2;
    /** The geocoder failed or is not available on this device. */
    public static final int RESULT_ERROR = 3;

    /** Separator between address lines joined into one string. */
    private static final String LINE_SEPARATOR = ", ";

    public interface AddressCallback {
        /**
         * Called on the main thread, first with RESULT_FETCHING, then with one of the final codes.
         *
         * @param requestId the value given to updateRequest, passed back unchanged
         */
        void onAddressResult(int code, LatLng position, Address address, long requestId);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AddressLookup");
            thread.setDaemon(true);
            return thread;
        }
    });

    protected AddressUtils() {
    }

    /**
     * A request object for one view: each updateRequest supersedes the previous one, whose result
     * is then dropped.
     */
    public AddressRequest createRequest(CoreApplication application, AddressCallback callback) {
        return new AddressRequest(application, callback);
    }

    public class AddressRequest {
        private final Context appContext;
        private final AddressCallback callback;
        /** Bumped by every updateRequest and reset; a result is delivered only for the latest. */
        private int generation;

        AddressRequest(Context appContext, AddressCallback callback) {
            this.appContext = appContext;
            this.callback = callback;
        }

        /**
         * Must be called on the main thread. Reports RESULT_FETCHING at once, then the result. A null
         * position only cancels the previous request.
         */
        public void updateRequest(final LatLng position, final long requestId) {
            final int gen = ++generation;
            if (position == null) {
                return;
            }
            callback.onAddressResult(RESULT_FETCHING, position, null, requestId);
            if (!NetworkUtils.isNetworkConnected(appContext)) {
                callback.onAddressResult(RESULT_NO_INTERNET, position, null, requestId);
                return;
            }
            if (!Geocoder.isPresent()) {
                callback.onAddressResult(RESULT_ERROR, position, null, requestId);
                return;
            }
            final Geocoder geocoder = new Geocoder(appContext, CoreUtils.getAppLocale(appContext));
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    int code;
                    Address address = null;
                    try {
                        List<Address> addresses = geocoder.getFromLocation(position.latitude,
                                position.longitude, 1);
                        if (addresses != null && !addresses.isEmpty()) {
                            address = addresses.get(0);
                        }
                        code = RESULT_OK;
                    } catch (IOException e) {
                        Logger.logWarning("AddressUtils", "reverse geocoding failed", e);
                        code = NetworkUtils.isNetworkConnected(appContext) ? RESULT_ERROR : RESULT_NO_INTERNET;
                    } catch (IllegalArgumentException e) {
                        Logger.logWarning("AddressUtils", "reverse geocoding failed", e);
                        code = RESULT_ERROR;
                    }
                    final int resultCode = code;
                    final Address result = address;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen == generation) {
                                callback.onAddressResult(resultCode, position, result, requestId);
                            }
                        }
                    });
                }
            });
        }

        /**
         * Drops the pending request: its result will not be delivered.
         */
        public void reset() {
            generation++;
        }
    }

    // ----- address text -----

    /**
     * Address line 0, or null for a null address or one without lines.
     */
    public static String getFirstAddressLine(Address address) {
        if (address == null || address.getMaxAddressLineIndex() < 0) {
            return null;
        }
        return address.getAddressLine(0);
    }

    /**
     * Lines 1 to the last joined with ", ", or null when there are none.
     */
    public static String getAddressLinesFromSecond(Address address) {
        return joinAddressLines(address, 1);
    }

    /**
     * All lines joined with ", ", or null when there are none.
     */
    public static String getAllAddressLines(Address address) {
        return joinAddressLines(address, 0);
    }

    /**
     * Joins two parts with ", ", leaving out a null or empty one. Example: ("Main St 1", "Oslo")
     * gives "Main St 1, Oslo"; ("Main St 1", null) gives "Main St 1"; two empty parts give null.
     */
    public static String joinAddressParts(String first, String second) {
        StringBuilder sb = new StringBuilder();
        append(sb, first);
        append(sb, second);
        return sb.length() == 0 ? null : sb.toString();
    }

    private static String joinAddressLines(Address address, int fromIndex) {
        if (address == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = fromIndex; i <= address.getMaxAddressLineIndex(); i++) {
            append(sb, address.getAddressLine(i));
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    private static void append(StringBuilder sb, String part) {
        if (CoreUtils.isNullOrEmpty(part)) {
            return;
        }
        if (sb.length() > 0) {
            sb.append(LINE_SEPARATOR);
        }
        sb.append(part);
    }
}
