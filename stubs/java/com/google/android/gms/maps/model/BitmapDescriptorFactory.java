// Stand-in for the Google Maps SDK class com.google.android.gms.maps.model.BitmapDescriptorFactory
// (the SDK is not served): only the factory methods the app calls.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        if (image == null) {
            throw new NullPointerException("image must not be null");
        }
        // The SDK hands the image to its renderer at once, so a caller may draw the next icon into
        // the same bitmap: the descriptor keeps a copy.
        return new BitmapDescriptor(image.copy(image.getConfig(), false), 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
