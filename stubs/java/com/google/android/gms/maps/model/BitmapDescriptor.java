// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptor (the SDK
// is not served): the image of a marker, either a bitmap or a drawable resource id.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

    private final Bitmap bitmap;
    private final int resourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
    }

    /**
     * Not in the real API (there the renderer resolves the image): the bitmap, decoding the
     * resource with the given context when the descriptor names one; null when it can't be decoded.
     */
    public Bitmap resolve(Context context) {
        if (bitmap != null) {
            return bitmap;
        }
        return BitmapFactory.decodeResource(context.getResources(), resourceId);
    }
}
