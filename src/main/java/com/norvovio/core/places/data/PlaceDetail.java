package com.norvovio.core.places.data;

/**
 * POJO of the "result" of a Places details response. It is kept with the place
 * (PlacesDetailsResult) and nothing reads its fields yet, so none are mapped.
 */
public class PlaceDetail {
}
