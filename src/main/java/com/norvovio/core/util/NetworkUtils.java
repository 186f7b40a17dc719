/*
 * Reports whether the device has a connected network. The ConnectivityManager is fetched on first
 * use and kept in a volatile static. The result is false when that service is unavailable or no
 * active network exists. Otherwise it is true only if some network reports CONNECTED.
 */
package com.norvovio.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    private static volatile ConnectivityManager connectivityManager;


    public interface NetworkListener {
        public void onNetworkAvailable();

        public void onNetworkUnavailable();
    }

    public static boolean isNetworkConnected(Context context) {
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null)
                return false;
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        NetworkInfo[] netInfo = connectivityManager
                .getAllNetworkInfo();
        if (info != null) {
            for (int i = 0; i < netInfo.length; i++) {
                if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                    return true;
            }
        } else
            return false;
        return false;
    }

}
