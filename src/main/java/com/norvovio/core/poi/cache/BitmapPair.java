package com.norvovio.core.poi.cache;

import android.graphics.Bitmap;

/**
 * Pair of bitmaps: an image and its thumbnail.
 * Immutable by design.
 *
 */
public class BitmapPair {
	
	public final Bitmap image;
	public final Bitmap thumbnail;
	
	/**
	 * Both bitmaps are stored as given, and nothing here checks for null.
	 */
	public BitmapPair(Bitmap image, Bitmap thumbnail) {
		this.image = image;
		this.thumbnail = thumbnail;
	}
}
