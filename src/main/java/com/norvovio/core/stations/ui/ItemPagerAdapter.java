/*
 * Abstract list fragment that exposes a single item through a getter and a setter.
 */
package com.norvovio.core.stations.ui;

public abstract class ItemPagerAdapter extends android.support.v4.app.ListFragment {
  public abstract Object getItem();
  public abstract void setItem(Object object);
}
