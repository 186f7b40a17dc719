package com.norvovio.core.imagecache;

/**
 * Caps the size of a bitmap. Bitmap will not exceed either of the sizes in
 * result.
 */
public class ImageSize {
    // max width of the bitmap in pixels
    public int width;

    // max height of the bitmap in pixels
    public int height;
}
