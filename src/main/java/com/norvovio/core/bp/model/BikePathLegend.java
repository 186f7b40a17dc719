/*
 * Holds a legend's fixed id, title, timestamp, an item list and a map from integer keys to Box
 * rectangles. The getters return the live collections, so callers fill them in place. The
 * timestamp can only be set, never read back.
 */
package com.norvovio.core.bp.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BikePathLegend {
  private Map<Integer, Box> segments = null;
  private long timestamp;
  private String title;
  private int id = -1;
  private List<BikePathItem> items = null;

  public BikePathLegend(int id) {
    this.id = id;
    this.items = new ArrayList<>(4);
    this.segments = new HashMap<>();
  }

  public Map<Integer, Box> getSegments() {
    return segments;
  }

  public List<BikePathItem> getItems() {
    return items;
  }

  public int getId() {
    return id;
  }

  public void setTimestamp(final long val) {
    timestamp = val;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(final String val) {
    title = val;
  }
}
