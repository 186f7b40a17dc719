package com.norvovio.core.stations.ui;

import com.norvovio.core.ui.NewInstanceState;

/**
 * Mutable holder with public fields for the drawer item, a POI count and a POI type count.
 */
public class StationListItem extends NewInstanceState {
  public Object drawerItem;
  public int poiCount;
  public int typeCount;
}
