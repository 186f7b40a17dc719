package com.norvovio.core.stations.ui;

import com.norvovio.core.ui.NewInstanceState;

/**
 * Mutable holder with public fields for an item, a count and an index.
 */
public class StationListItem extends NewInstanceState {
  public Object item;
  public int count;
  public int index;
}
