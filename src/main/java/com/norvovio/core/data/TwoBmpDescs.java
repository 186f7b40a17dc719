package com.norvovio.core.data;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Bundles a large and a large selected bitmap descriptor.
 */
public class TwoBmpDescs {
  /**
   * Public final fields, set once in the constructor. Null descriptors are not rejected.
   */
  public final BitmapDescriptor mLargeBmpDesc;
  public final BitmapDescriptor mLargeSelectedBmpDesc;

  public TwoBmpDescs(BitmapDescriptor largeBmpDesc, BitmapDescriptor largeSelectedBmpDesc) {
    mLargeBmpDesc = largeBmpDesc;
    mLargeSelectedBmpDesc = largeSelectedBmpDesc;
  }
}
