/*
 * Keeps the list of points of interest shown as info-window pages in a ViewPager inside the bottom
 * sheet, and keeps the pager and the sheet heights in step with that list. setInterest picks the
 * list: the favorite places sorted by distance (mode 2), the favorite stations sorted by distance
 * (mode 3), a single point, or nothing. It then sizes the sheet from the selected point and moves
 * the pager to it. With more than one item, the adapter adds one extra page at each end, and
 * onPageSelected jumps off those pages without animation, so swiping wraps around. The favorite
 * and station callbacks rebuild the list through showStationById.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.sponsors.SponsorsManager;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.ui.RecyclingPagerAdapter;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Identifiable;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.WLGeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class InfoWindowPagerController implements ViewPager.OnPageChangeListener {
  public interface Listener {
    void onPointSelected(PointOfInterest item);
    void onDataChanged();
  }

	private final BottomSheetHelper sheetHelper;
	private final InfoWindowPagerAdapter adapter;
	private final FavoritePlaceManager favoritePlaces;
  private final FavoriteGroupsManager favoriteGroups;
  private final StationsManager stationsManager;
  private final SponsorsManager sponsorsManager;
  private final ViewPager pager;
  private final Context context;
	/**
	 * Shared with the inner adapter, which reads it through poiAt. setInterest and clearItems
	 * replace it whole, and the refresh path edits it in place with set.
	 */
	private List<? extends PointOfInterest> items = Collections.emptyList();
  private int mode;
  private int currentIndex;
  /**
   * True when there are at least two items. It adds two padding pages to the adapter count and
   * shifts each item index by one to get its pager page.
   */
  private boolean looping;
  /**
   * Filled by InfoWindow.computeSheetHeights; slot 0 goes to setModeHeights as the show height and
   * slot 1 as the list height.
   */
  private int[] offsets;
  private Listener listener;

  public InfoWindowPagerController(Context context, CoreApplication app, BottomSheetHelper sheetHelper, ViewPager pager) {
    this.context = context;
    favoritePlaces = app.getFavoritePlacesConfig();
    favoriteGroups = app.getFavoriteGroupsManager();
    stationsManager = app.getStationsManager();
    sponsorsManager = app.getSponsorsManager();
    this.sheetHelper = sheetHelper;
    this.pager = pager;
    mode = 0;
    offsets = new int[2];
		adapter = new InfoWindowPagerAdapter(context);
		this.pager.addOnPageChangeListener(this);
		pager.setAdapter(adapter);
	}

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public View getCurrentView() {
    return adapter.getCurrentHeader();
  }

  public void setInfoWindowListener(InfoWindow.InfoWindowListener infoWindowListener) {
    adapter.setWindowListener(infoWindowListener);
  }

  public void onPageSelectedHelper() {
    adapter.updateAllWindows();
  }

  public void refreshPager() {
    adapter.refreshHeaders();
  }

  public void setInterest(PointOfInterest pointOfInterest) {
    int newMode = 0;
    List<PointOfInterest> newItems = null;
    int newIndex = -1;

    if (pointOfInterest instanceof FavoritePlace && 2 == mode ||
        pointOfInterest instanceof Station && 3 == mode) {
      // Refresh a single item of the current list

      Identifiable targetItem = (Identifiable) pointOfInterest;
      newItems = (List<PointOfInterest>) this.items;
      // Matching is by id, so the new instance replaces the listed copy of the same point, and the
      // sheet heights are then recomputed from that new copy.
      int targetIndex = CoreUtils.indexOfId((List) newItems, targetItem.getId());
      if (targetIndex >= 0) {
        ((List) newItems).set(targetIndex, targetItem);
        updateSheetHeights(pointOfInterest);

        if (targetIndex != currentIndex) {
          moveToIndex(targetIndex);
        } else {
          adapter.refreshCurrent();
        }

        return;
      } else if (pointOfInterest instanceof FavoritePlace) {
        clearItems();
        return;
      } else {
        newItems = null;
      }
    } else if (pointOfInterest instanceof FavoritePlace && 2 != mode ||
        pointOfInterest instanceof Station && 3 != mode) {
      // Load the favorite places or the favorite stations, depending on the interest type

      Identifiable targetItem = (Identifiable) pointOfInterest;

      if (pointOfInterest instanceof FavoritePlace) {
        newMode = 2;
        // Both lists are ordered nearest-first from the selected point.
        newItems = (List<PointOfInterest>) (List) sortByDistance(favoritePlaces.getAllPlaces(), pointOfInterest);
      } else {
        newItems = (List<PointOfInterest>) (List) sortByDistance(resolveStations(favoriteGroups.getFavoriteStations()), pointOfInterest);
        newMode = 3;
      }

      // The passed instance replaces the listed copy with the same id, so the page shows the
      // object the caller handed in.
      newIndex = CoreUtils.indexOfId((List) newItems, targetItem.getId());
      if (newIndex >= 0) {
        ((List) newItems).set(newIndex, targetItem);
      } else if (pointOfInterest instanceof FavoritePlace) {
        clearItems();
        return;
      } else {
        newItems = null;
        newMode = 0;
      }
    }

    // Reached for a point that is neither a favorite place nor a station, and for a station that
    // is not among the favorites; a null point gives an empty list.
    if (null == newItems && null != pointOfInterest) {
      // Load Single POI

      newItems = Collections.singletonList(pointOfInterest);
      mode = 1;
      newIndex = 0;
    } else if (null == pointOfInterest) {
      newItems = Collections.emptyList();
      mode = 0;
    }

    items = newItems;
    mode = newMode;
    // looping must be set before updateSheetHeights, which picks the touch intercept mode from it,
    // and before notifyDataSetChanged, which reads the page count through getCount.
    looping = newItems.size() > 1;
    updateSheetHeights(pointOfInterest);
    adapter.notifyDataSetChanged();

    // Runs after the data change, so the pager already has the padded page count; newIndex stays
    // -1 for an empty list, and then no page is selected here.
    if(newIndex >= 0) {
      moveToIndex(newIndex);
    }
  }

  /**
   * Resets to an empty, non-looping list in mode 0 and leaves the sheet heights as they are.
   */
  private void clearItems() {
    items = Collections.emptyList();
    mode = 0;
    looping = false;
    adapter.notifyDataSetChanged();
  }

  private void updateSheetHeights(PointOfInterest pointOfInterest) {
    InfoWindow.computeSheetHeights(context, pointOfInterest, sponsorsManager, offsets);
    sheetHelper.setModeHeights(offsets[0], offsets[1]);
    sheetHelper.setInterceptTouchMode(looping ? 1 : 0);
  }

  private void moveToIndex(int newIndex) {
    currentIndex = newIndex;
    // Example: with three items looping, item 2 sits on page 3, because page 0 holds the
    // wrap-around copy of the last item.
    int pagerIndex = looping ? newIndex + 1 : newIndex;
    pager.setCurrentItem(pagerIndex, false);
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
  }

  @Override
  public void onPageSelected(int position) {
    // Acts only while looping. Landing on padding page 0 jumps to page last-1, the real page of
    // the last item, and landing on the final padding page jumps to page 1, the first item. Each
    // jump calls this method again with a real page, which then updates currentIndex and notifies
    // the listener. Example: 3 items give 5 pages, and swiping back from page 1 reaches page 0 and
    // jumps to page 3.
    int first = 0;
    int last = adapter.getCount() - 1;
    if (looping && position == first) {
      pager.setCurrentItem(last - 1, false);
    } else if (looping && position == last) {
      pager.setCurrentItem(first + 1, false);
    } else if (looping && (position - 1) != currentIndex) {
      currentIndex = position - 1;

      if (null != listener) {
        listener.onPointSelected(adapter.poiAt(position));
      }
    }
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

	public void onFavoriteAdded(long id) {
    // Rebuilds only while the favorite stations are not shown; setInterest then shows the
    // favorites list if the station is now in it.
    if (mode != 3) {
      showStationById(id);
    }
	}

  public void onFavoriteRemoved(long id) {
    // While favorite stations are shown, the rebuild leaves out the removed station; when that
    // station is the one passed in, setInterest shows it alone instead.
    if (mode == 3) {
      showStationById(id);
    }
  }

  public void onStationsUpdated() {
    if (mode == 3) {
      reselectStation();
    }
  }

  public void onStationsRefreshed() {
    if (mode == 3) {
      reselectStation();
    }
  }

  private void reselectStation() {
    // Rebuilds around the station on the current page; items holds Stations here because both
    // callers check for mode 3.
    showStationById(((Station) items.get(currentIndex)).getId());
  }

	private void showStationById(long id) {
		// clearItems first resets mode to 0, so setInterest takes the full-reload branch and reads
		// the favorites again instead of patching one entry. If the lookup gives null, setInterest
		// shows an empty list.
		clearItems();
    setInterest(stationsManager.getStationById(id));
	}

  /**
   * Maps a pager page to an item index. With looping and count 3 (five pages), page 0 gives 2,
   * pages 1 to 3 give 0 to 2, and page 4 gives 0; without looping the page is the index.
   */
  private int wrapPosition(int position, boolean shouldWrap, int count) {
    if (shouldWrap && position == count + 1) {
      position = 0;
    } else if (shouldWrap && position == 0) {
      position = count - 1;
    } else if (shouldWrap){
      position--;
    }

    return position;
  }

  /**
   * Sorts the given list in place with Collections.sort and returns that same list, so the
   * caller's list is reordered too.
   */
  private static <T extends PointOfInterest> List<T> sortByDistance(List<T> source, PointOfInterest location) {
    Collections.sort(source, new DistanceComparator(location));
    return source;
  }

  /**
   * Replaces each favorite with the stations manager's object for the same id, and drops ids the
   * manager does not resolve.
   */
  private List<Station> resolveStations(List<Station> source) {
    List<Station> dest = new ArrayList<>(source.size());

    for (Station station : source) {
      Station resolved = stationsManager.getStationById(station.getId());
      if (null != resolved) {
        dest.add(resolved);
      }
    }

    return dest;
  }

	private static class DistanceComparator implements Comparator<PointOfInterest> {
		private final PointOfInterest reference;

    public DistanceComparator(PointOfInterest interest) {
			this.reference = interest;
		}

		@Override
		public int compare(PointOfInterest lhs, PointOfInterest rhs) {
			// Both distances are measured from the reference point again on every comparison.
			float left = WLGeoUtils.distanceBetween(reference.getPosition(), lhs.getPosition());
			float right = WLGeoUtils.distanceBetween(reference.getPosition(), rhs.getPosition());
      return CoreUtils.compareFloats(left, right);
		}
	}

  /**
   * Page positions here include the two padding pages when looping, and each item lookup maps back
   * through poiAt. currentPosition is the page, not the item index; the pager sets it through
   * setPrimaryItem, and it is -1 until then.
   */
  private class InfoWindowPagerAdapter extends RecyclingPagerAdapter {
    private int currentPosition = -1;
    private InfoWindow.InfoWindowListener windowListener;

    public InfoWindowPagerAdapter(Context context) {
      super(context, R.layout.info_window_layout);
    }

    public View getCurrentHeader() {
      InfoWindow window = (InfoWindow) attachedViews.get(currentPosition);
      return window != null ? window.getBottomSheetHeader() : null;
    }

    public void setWindowListener(InfoWindow.InfoWindowListener windowListener1) {
      windowListener = windowListener1;

      InfoWindow window = (InfoWindow) attachedViews.get(currentPosition);
      if (window != null) {
        window.setInfoWindowListener(windowListener);
      }
    }

    public void updateAllWindows() {
      // There is nothing to bind while the list is empty or before the pager has set a primary
      // page.
      if (getCount() == 0 || currentPosition == -1) {
        return;
      }

      for (int i = 0, ii = attachedViews.size(); i < ii; i++) {
        int key = attachedViews.keyAt(i);
        InfoWindow infoWindow = (InfoWindow) attachedViews.valueAt(i);
        // Each attached window is bound again to the item for its own page key, so a padding page
        // gets its wrap-around item.
        infoWindow.setItem(poiAt(key), true);
      }
    }

    public void refreshCurrent() {
      if (getCount() == 0 || currentPosition == -1) {
        return;
      }

      InfoWindow view = (InfoWindow) attachedViews.get(currentPosition);
      view.setItem(poiAt(currentPosition), true);
    }

    public void refreshHeaders() {
      if (getCount() == 0 || currentPosition == -1) {
        return;
      }

      for (int i = 0, ii = attachedViews.size(); i < ii; i++) {
        InfoWindow infoWindow = (InfoWindow) attachedViews.valueAt(i);
        infoWindow.refreshHeader();
      }
    }

		public PointOfInterest poiAt(int position) {
      // The controller's list, not the base adapter's own items field, which stays unset here.
      List<? extends PointOfInterest> items = InfoWindowPagerController.this.items;
      int poiIndex = wrapPosition(position, looping, items.size());
      return items.get(poiIndex);
    }

		public int indexOfPoi(PointOfInterest poi) {
      return InfoWindowPagerController.this.items.indexOf(poi);
    }

    @Override
    public int getItemPosition(Object object) {
      // The pager passes the page view, not its item, and attachedViews is keyed by page: every
      // page is rebuilt after a data change, as in the base class.
      return super.getItemPosition(object);
    }

    @Override
    public Object getItem(int position) {
      return poiAt(position);
    }

		@Override
		public int getCount() {
      // Example: three looping items give five pages, and a single item gives one page.
      return InfoWindowPagerController.this.items.size() + (looping ? 2 : 0);
		}

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      InfoWindow view = (InfoWindow) super.instantiateItem(container, position);
      view.setInfoWindowListener(windowListener);
      return view;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
      currentPosition = position;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
      // Runs after the pager commits a batch of page changes; the current page is bound to its
      // item once the new item set is in place, and the outer listener is then told.
      super.finishUpdate(container);

      InfoWindow view = (InfoWindow) attachedViews.get(currentPosition);

      if (view != null) {
        view.setItem(poiAt(currentPosition), false);
        view.setInfoWindowListener(windowListener);
      }

      if (null != listener) {
        listener.onDataChanged();
      }
    }

    @Override
    protected void prepareView(Object view) {
      ((InfoWindow) view).setBottomSheetHelper(sheetHelper);
    }

    @Override
    protected void recycleView(Object view) {
      InfoWindow view1 = (InfoWindow) view;
      view1.setBottomSheetHelper(null);
      view1.setInfoWindowListener(null);
      view1.clearPositions();
    }
  }
}
