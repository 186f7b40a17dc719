/*
 * Orders places by name using a Collator for the default locale captured at construction, so
 * sorting follows that locale's rules rather than raw character codes.
 */
package com.norvovio.core.places.data;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class PlaceNameComparator implements Comparator<Place> {

	final private Collator mCol;
	
	public PlaceNameComparator() {
		mCol = Collator.getInstance(Locale.getDefault());
	}
	
	@Override
	public int compare(Place p1, Place p2) {
		return mCol.compare(p1.getName(), p2.getName());
	}

}
