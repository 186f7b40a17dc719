/*
 * Holds one place result: its geometry, icon string, id, name, rating, reference, types and
 * vicinity, plus state used while it is shown in a list. getFormattedName and getFormattedRating
 * turn the index, name and rating into display text. getPosition follows the geometry down to a
 * map LatLng. The details result is read and written under the object's lock, while the expanded,
 * details-requested and icon-requested flags and the transient bitmap are plain fields that
 * callers set. fromPlaceV2 fills the id and name from an autocomplete prediction.
 */
package com.norvovio.core.places.data;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.style.StyleSpan;

import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Object represents a Place, which is basically an address and additional meta data
 */
public class Place implements PointOfInterest {
	
	private PlaceGeometry geometry;
	private String icon;
	private String id;
	private String name;
	private float rating;
	private String reference;
	private List<String> types;
	private String vicinity;
	
	/**
	 * Only this field is guarded by the object's lock: setDetailsResult and getDetailsResult are
	 * synchronized, and the other accessors are not.
	 */
	private PlacesDetailsResult detailResult;
	
	/**
	 * Cache for getFormattedName. It stays null until the first build and is never rebuilt, so set
	 * index and name before the first call.
	 */
	private String formattedName = null;
	private int index;
	/**
	 * transient keeps the bitmap out of Java serialization, and Gson skips transient fields too.
	 */
	private transient Bitmap bitmap;
	private boolean expanded = false;
	private boolean detailsRequested = false; // details load request in progress
	private boolean iconRequested = false;
	
    public PlaceGeometry getGeometry() {
		return geometry;
	}

    public synchronized void setDetailsResult(PlacesDetailsResult detailResult) {
		this.detailResult = detailResult;
	}
	
	public synchronized PlacesDetailsResult getDetailsResult() {
		return detailResult;
	}

	public void setGeometry(PlaceGeometry geometry) {
		this.geometry = geometry;
	}

	/**
	 * True when any icon string is set, even an empty one; this says nothing about whether the
	 * bitmap has loaded.
	 */
	public boolean hasIcon() {
		return getIcon() != null;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public List<String> getTypes() {
		return types;
	}

	public void setTypes(List<String> types) {
		this.types = types;
	}

	public String getVicinity() {
		return vicinity;
	}

	public void setVicinity(String vicinity) {
		this.vicinity = vicinity;
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Builds "NN. name" with the index zero-padded to two digits: index 3 with name Cafe gives
	 * "03. Cafe", and index 12 gives "12. Cafe". A null name returns "" without caching, so a name
	 * set later still gets formatted.
	 */
	public String getFormattedName() {
		if(formattedName == null) {
			if(name == null) {
				return "";
			} else {
				// The extra four characters cover the two index digits and the ". " separator.
				StringBuilder sb = new StringBuilder(name.length() + 4);
				if(index < 10) {
					sb.append('0');
				}
				sb.append(Integer.toString(index)).append(". ").append(name);
				formattedName = sb.toString();
			}
		}
		return formattedName;
	}
	
	/**
	 * Truncates to two decimals instead of rounding: 4.567 becomes 456.7, is cast to 456, then
	 * divided back to 4.56, giving "4.56".
	 */
	public String getFormattedRating() {
		return Float.toString(((int)(rating * 100)) / 100f);
	}
	
	@Override
	public LatLng getPosition() {
		// Starts at (0,0), which is returned when the geometry or its location is missing.
		LatLng pos = new LatLng(0, 0);
		if(geometry != null) {
			GoogleMapLocation loc = geometry.getLocation();
			if(loc != null) {
				pos = loc.getPoint();
			}
		}
		return pos;
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("Place {").append("index=").append(index).append(", name=").append(name).append("}"); 
		return sb.toString();
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isDetailsRequested() {
		return detailsRequested;
	}

	public void setDetailsRequested(boolean detailsRequested) {
		this.detailsRequested = detailsRequested;
	}

	public Bitmap getIconBitmap() {
		return bitmap;
	}

	public void setIconBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public boolean isIconRequested() {
		return iconRequested;
	}

	public void setIconRequested(boolean flag) {
		this.iconRequested = flag;
	}
	
	/**
	 * The bold span is only passed to getFullText to style the matched text; toString drops all
	 * spans, so the stored name is plain text. All other fields stay as they were.
	 */
	public void fromPlaceV2(AutocompletePrediction prediction) {
		StyleSpan boldStyle =  new StyleSpan(Typeface.BOLD);
		setId(prediction.getPlaceId());
		setName(prediction.getFullText(boldStyle).toString()); 
	}
	
}
