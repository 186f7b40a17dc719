/*
 * Picks a BitmapFactory sample size from the decoded bounds. It starts with the shorter side's
 * ratio to the request and then grows until the pixel count is at most twice the requested area.
 */
package com.norvovio.core.imagecache;

import android.graphics.BitmapFactory;

/**
 * Calculates the Sample Size for Bitmaps.
 * 
 */
public class SampleSizeCalculator {

    public static int calculateInSampleSize(BitmapFactory.Options options, final int reqWidth, final int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            if (width > height) {
                inSampleSize = Math.round((float) height / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) width / (float) reqWidth);
            }
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            // For example, a 4000x3000 image requested at 1000x1000 starts at 3, and 12,000,000/9
            // is about 1,333,333, which is at most 2,000,000, so the result is 3.
            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }
        return inSampleSize;
    }

}
