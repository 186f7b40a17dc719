// Stand-in for the Google Places SDK interface
// com.google.android.gms.location.places.AutocompletePrediction (the SDK is not served): only the
// members the app calls.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public interface AutocompletePrediction {

    /** The id of the predicted place, usable for a place details request. */
    String getPlaceId();

    /** The full description of the place, with the style applied to the parts that matched. */
    CharSequence getFullText(CharacterStyle matchStyle);
}
