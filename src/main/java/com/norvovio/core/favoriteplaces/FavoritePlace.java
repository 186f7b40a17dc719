/*
 * Holds one favorite place: id, name, map position, address and timestamp. No setters are shown,
 * so a change is made by one of the copyWith factories, which builds a new instance and keeps
 * every other field. Equality and hash code depend only on the id.
 */
package com.norvovio.core.favoriteplaces;

import com.norvovio.core.util.Identifiable;
import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.maps.model.LatLng;

/**
 * A user's favorite place: id, name, position, address and the time it was last added or touched.
 *
 */
public class FavoritePlace implements PointOfInterest, Identifiable {

	private long mId;
	private long mTimestamp; // last selection timestamp
	private String mName;
	private LatLng mPosition;
	private String mAddress;

	/**
	 * The copy keeps the id, so it is equal to the original under equals even though its name
	 * differs.
	 */
	public static FavoritePlace copyWithName(FavoritePlace place, String name) {
		return new FavoritePlace(place.getId(), name, place.getPosition(), place.getAddress(), place.getTimestamp());
	}

	public static FavoritePlace copyWithAddress(FavoritePlace place, String address) {
		return new FavoritePlace(place.getId(), place.getName(), place.getPosition(), address, place.getTimestamp());
	}

	public static FavoritePlace copyWithTimestamp(FavoritePlace place, long timestamp) {
		return new FavoritePlace(place.getId(), place.getName(), place.getPosition(), place.getAddress(), timestamp);
	}

	public FavoritePlace(long id, String name, LatLng position, String address, long timestamp) {
		super();
		mId = id;
		mName = name;
		mPosition = position;
		mAddress = address;
		mTimestamp = timestamp;
	}

	@Override
	public long getId() {
		return mId;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	public String getAddress() {
		return mAddress;
	}

	@Override
	public String toString() {
		return "FavoritePlace{" +
				"mId=" + mId +
				", mName='" + mName + '\'' +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		FavoritePlace that = (FavoritePlace) o;

		// Only the id is compared. Two places with the same id but different names or positions
		// are equal here. FavoritePlaceManager.placesEqual compares name and position instead.
		if (mId != that.mId) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its high and low halves, the same result as
		// Long.hashCode. For example, id 5 gives 5.
		return (int) (mId ^ (mId >>> 32));
	}
}
