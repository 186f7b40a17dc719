/*
 * Immutable rectangle of integer edges; nothing here checks that left ≤ right or top ≤ bottom.
 */
package com.norvovio.core.bp.model;

public class Box {
  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  public Box(final int l, final int t, final int r, final int b) {
    left = l;
    top = t;
    right = r;
    bottom = b;
  }
}
