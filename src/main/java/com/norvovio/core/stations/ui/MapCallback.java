/*
 * Callback that receives a new map camera update together with an int argument.
 */
package com.norvovio.core.stations.ui;

public interface MapCallback {
  void onMapChanged(com.google.android.gms.maps.CameraUpdate newMap, int device);
}
