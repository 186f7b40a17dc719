/*
 * Enumerates the three location modes: compass, my location, and none.
 */
package com.norvovio.core.stations.ui;

public enum LocationMode {
  COMPASS,
  MYLOCATION,
  NONE
}
