package com.norvovio.core.data;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Bundles a small, a large and a large selected bitmap descriptor.
 */
public class ThreeBmpDescs {
  /**
   * Public final fields, set once in the constructor. Null descriptors are not rejected.
   */
  public final BitmapDescriptor mSmallBmpDesc;
  public final BitmapDescriptor mLargeBmpDesc;
  public final BitmapDescriptor mLargeSelectedBmpDesc;

  public ThreeBmpDescs(BitmapDescriptor smallBmpDesc, BitmapDescriptor largeBmpDesc, BitmapDescriptor largeSelectedBmpDesc) {
    mSmallBmpDesc = smallBmpDesc;
    mLargeBmpDesc = largeBmpDesc;
    mLargeSelectedBmpDesc = largeSelectedBmpDesc;
  }
}
