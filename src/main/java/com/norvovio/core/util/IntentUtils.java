/*
 * Launches the phone dialer and a URL viewer through implicit intents. dialPhone prefills the
 * number as a tel: URI and does nothing when no app resolves the intent. openUrl logs and returns
 * false when the URL is null or no activity is found. It returns true once the activity starts.
 */
package com.norvovio.core.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class IntentUtils {

    public static final String TAG = IntentUtils.class.getSimpleName();

    private IntentUtils() {
        // this class should not be instantiated
    }

    public static void dialPhone( Context context, String phoneNum ) {
        Intent intent = new Intent( Intent.ACTION_DIAL );
        intent.setData( Uri.parse( "tel:" + phoneNum ));
        if (intent.resolveActivity( context.getPackageManager()) != null) {
            context.startActivity( intent );
        }
    }

    public static boolean openUrl( Context context, String url ) {
        boolean success = false;
        if( url == null ) {
            Logger.logError( TAG, "Failed to view url: " + url );
        }
        else {
            Intent intent = new Intent( Intent.ACTION_VIEW );
            Uri uri = Uri.parse( url );
            intent.setData( uri );

            try {
                context.startActivity( intent );
                success = true;
            } catch ( ActivityNotFoundException e ) {
                Logger.logWarning( TAG, "Failed to view url: " + url, e );
            }
        }
        return success;
    }
}
