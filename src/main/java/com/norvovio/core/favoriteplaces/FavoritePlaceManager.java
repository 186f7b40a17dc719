/*
 * Keeps up to 20 favorite places in JSON preference storage through the base class, which is given
 * a recency order and the Gson list type. addPlace gives a new place an id one above the current
 * maximum and the current time. A rename or an address update replaces the entry at its index and
 * reports a removal and then an addition to place listeners. touchPlace re-adds a place with a
 * fresh timestamp. Storage changes are passed to change listeners, and onPlacesLoaded fires when
 * the loaded state flips.
 */
package com.norvovio.core.favoriteplaces;

import android.content.Context;
import android.location.Address;

import com.norvovio.core.data.AbstractJsonPrefStorageManager;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.util.AddressUtils;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.VersionedValue;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Manager for user's favorite places, API allows for adding, editing, removing as well as simply
 * accessing list of currently persisted favorite places.
 * <p>
 * At most 20 places are stored.
 *
 */
public abstract class FavoritePlaceManager extends AbstractJsonPrefStorageManager<FavoritePlace, Long> {

	/**
	 * These callbacks run synchronously from the notify methods. For additions and updates they
	 * run before the item is written to storage.
	 */
	public interface FavoritePlaceListener {
		void onPlacesLoaded();
		void onPlaceAdded(FavoritePlace place);
		void onPlaceRemoved(FavoritePlace place);
	}
	
	// most recent first, ties ordered by name descending
	private static final Comparator<FavoritePlace> RECENCY_COMPARATOR = new Comparator<FavoritePlace>() {
		
		@Override
		public int compare(FavoritePlace lhs, FavoritePlace rhs) {
			// The sign comes from the difference, and only the sign is returned. For lhs 100 and
			// rhs 200, diff is -100, so the result is 1 and rhs, the newer one, sorts first. On a
			// tie the negated name comparison puts "b" before "a".
			long diff = lhs.getTimestamp() - rhs.getTimestamp();
			if (diff == 0) {
				return -lhs.getName().compareTo(rhs.getName());
			} else {
				return diff < 0 ? 1 : -1;
			}
		};
	};
	
	/**
	 * The base class sees two places as the same data when name and position match, whatever their
	 * ids.
	 */
	@Override
	protected boolean equalItemData(FavoritePlace lhs, FavoritePlace rhs) {
		return placesEqual(lhs, rhs);
	}
	
	/**
	 * Membership is tested by id alone.
	 */
	@Override
	protected boolean containsItemData(Set<Long> ids, FavoritePlace item) {
		return containsPlaceId(ids, item);
	}
	
	/**
	 * The TypeToken subclass keeps the generic type List<FavoritePlace>, which erasure would
	 * otherwise drop, so the base class can deserialize the stored list.
	 */
	private static final Type LIST_TYPE = new TypeToken<List<FavoritePlace>>() {}.getType();
	
	private final Context context;
	private final OnChangeListener changeListener;
	private final List<FavoritePlaceListener> placeListeners;
	
	private VersionedValue<FavoritePlaceManager> listenerSet;
	/**
	 * Last loaded state seen. onStorageChanged compares against it so onPlacesLoaded fires only on
	 * a transition.
	 */
	private boolean loaded;

	public FavoritePlaceManager(Context context) {
		super(RECENCY_COMPARATOR, LIST_TYPE, FavoritePlaceManager.class);
		this.context = context;
		loaded = isLoaded();
		changeListener = new OnChangeListener() {
			@Override
			public void onChange(Object source) {
				onStorageChanged();
			}
		};
	
		// Every storage change reported by the base class is sent to onStorageChanged.
		setOnChangeListenerImpl(changeListener, 0);
		listenerSet = new VersionedValue<FavoritePlaceManager>(this);
		placeListeners = new LinkedList<FavoritePlaceManager.FavoritePlaceListener>();
	}
	
	public void addChangeListener(OnChangeListener<FavoritePlaceManager> listener, int priority) {
		listenerSet.setListenerIfChanged(listener, priority);
	}

	public List<FavoritePlace> getRecentPlaces() {
		return getMostRecentItems();
	}

	public List<FavoritePlace> getAllPlaces() {
		return getItems();
	}

	public FavoritePlace addPlace(WLAddress address) {
		FavoritePlace place = null;
		String title = WLAddress.getTitle(context, address);
		String subTitle = WLAddress.getSubTitle(context, address);
		String fullAddress = AddressUtils.joinAddressParts(title, subTitle);
		LatLng position = address.getPosition();
		List<FavoritePlace> places = getItems();
		// When the list already holds exactly 20 places nothing is added and null is returned.
		// addItem is given the same limit of 20.
		if (places.size() == 20) {
			// if no room for more places - return null
		} else {
			// An empty list gives a default of 0, so the first id is 1. With ids 3 and 7 the new
			// id is 8.
			long placeId = CoreUtils.maxId(places, 0L) + 1;
			// The name is the address title only, and the stored address joins the title and the
			// subtitle.
			place = new FavoritePlace(placeId, title, position, fullAddress, System.currentTimeMillis());
			notifyPlaceAdded(place);
			addItem(place, 20);
		}
		return place;
	}

	public void savePlace(FavoritePlace place) {
		addItem(place, 20);
	}

	public FavoritePlace renamePlace(long id, String name) {
		FavoritePlace place = null;
		List<FavoritePlace> places = getItems();
		int index = CoreUtils.indexOfId(places, id);
		if (index == -1) {
			// return null for unknown id
		} else {
			FavoritePlace oldPlace = places.get(index);
			// The comparison is null-safe. An unchanged name writes nothing and returns null, so a
			// null result means either an unknown id or no change.
			boolean equals = CoreUtils.equalsNullSafe(oldPlace.getName(), name);
			Logger.logInfo("FavoritePlacesManager", String.format(
				"updating favorite place %d name, equals=%b, from=%s, to=%s",
				oldPlace.getId(), equals, oldPlace.getName(), name));
			if (!equals) {
				// update only if different
				place = FavoritePlace.copyWithName(oldPlace, name);
				// To listeners, a rename shows up as removal of the old place and addition of the
				// copy. The copy keeps its id and timestamp.
				notifyPlaceRemoved(oldPlace);
				notifyPlaceAdded(place);
				// The copy keeps its timestamp, so the entry is replaced at the same index.
				replaceItem(index, place);
			}
		}
		return place;
	}

	public FavoritePlace updateAddress(long id, Address address) {
		FavoritePlace place = null;
		List<FavoritePlace> places = getItems();
		int index = CoreUtils.indexOfId(places, id);
		if (index == -1) {
			// return null for unknown id
		} else {
			FavoritePlace oldPlace = places.get(index);
			// The new value joins all lines of the Address, and it is compared with the stored
			// string before anything is written.
			String addrLines = AddressUtils.getAllAddressLines(address);
			boolean equals = CoreUtils.equalsNullSafe(oldPlace.getAddress(), addrLines);
			Logger.logInfo("FavoritePlacesManager", String.format(
				"updating favorite place %d address, equals=%b, from=%s, to=%s",
				oldPlace.getId(), equals, oldPlace.getAddress(), addrLines));
			if (!equals) {
				// update only if different
				place = FavoritePlace.copyWithAddress(oldPlace, addrLines);
				// As with renaming, removal of the old place and addition of the copy are reported.
				notifyPlaceRemoved(oldPlace);
				notifyPlaceAdded(place);
				replaceItem(index, place);
			}
		}
		return place;
	}

	public void touchPlace(long id) {
		// An unknown id does nothing. A known id is removed and then re-added with the current
		// time, so the place sorts first. No place listener is told about it.
		FavoritePlace place = CoreUtils.findById(getItems(), id);
		if (place != null) {
			removePlaces(Collections.singleton(place.getId()));
			addItem(FavoritePlace.copyWithTimestamp(place, System.currentTimeMillis()), 20);
		}
	}

	public void removePlaces(Set<Long> placeIds) {
		removeItems(placeIds);
	}

	/**
	 * Id, address and timestamp are ignored; only name and position decide.
	 */
	protected boolean placesEqual(FavoritePlace place1, FavoritePlace place2) {
		return
				CoreUtils.equalsNullSafe(place1.getName(), place2.getName()) &&
						CoreUtils.equalsNullSafe(place1.getPosition(), place2.getPosition());
	}

	protected boolean containsPlaceId(Set<Long> placeIds, FavoritePlace place) {
		return placeIds.contains(place.getId());
	}

	private void onStorageChanged() {
		// Change listeners are notified on every storage change, before the loaded check.
		listenerSet.notifyChangeSafely();

		boolean loadingState = isLoaded();
		// For example, going from false to true fires onPlacesLoaded once. Further changes while
		// the state stays true fire nothing.
		if (loaded != loadingState) {
			loaded = loadingState;
			notifyLoadedChanged();
		}
	}
	
	private void notifyLoadedChanged() {
		for (FavoritePlaceListener placeListener : placeListeners) {
			placeListener.onPlacesLoaded();
		}
	}
	
	private void notifyPlaceAdded(FavoritePlace place) {
		for (FavoritePlaceListener placeListener : placeListeners) {
			placeListener.onPlaceAdded(place);
		}
	}

	private void notifyPlaceRemoved(FavoritePlace place) {
		for (FavoritePlaceListener placeListener : placeListeners) {
			placeListener.onPlaceRemoved(place);
		}
	}
}
