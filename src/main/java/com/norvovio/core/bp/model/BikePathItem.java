/*
 * Mutable holder of a type code, numeric id, name and description, used as an entry in
 * BikePathLegend's item list.
 */
package com.norvovio.core.bp.model;

public class BikePathItem {
  public byte type = -1;
  public int id = -1;
  public String name = null;
  public String description = null;

  public BikePathItem(byte theType, int theId, String theName, String theDescription) {
    type = theType;
    id = theId;
    name = theName;
    description = theDescription;
  }
}
