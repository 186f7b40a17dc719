/*
 * A location for a map pin or a search result, where mAddressType records where its title,
 * subtitle and position came from. Each setter overwrites the type together with the fields it
 * owns. setPlace, setAddress and setPosition replace the position, while setPositionResolved and
 * the two error setters keep it and change only the text. The static getTitle and getSubTitle
 * return the stored text for the place, address and resolved kinds, and resource strings for the
 * pin and error kinds.
 */
package com.norvovio.core.data;

import android.content.Context;
import android.content.res.Resources;
import android.location.Address;

import com.norvovio.core.R;
import com.norvovio.core.places.data.Place;
import com.norvovio.core.util.AddressUtils;
import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.maps.model.LatLng;

public class WLAddress implements PointOfInterest {

  private AddressType mAddressType;
  private LatLng mPosition;
  private String mTitle;
  private String mSubTitle;

  /**
   * Leaves the type null, so a setter must run before the static getTitle or getSubTitle, because
   * switching on a null enum throws NullPointerException.
   */
  public WLAddress() {
  }

  public WLAddress(WLAddress address) {
    setAddress(address);
  }

  public WLAddress(Place place) {
    setPlace(place);
  }

  public WLAddress(Address address) {
    setAddress(address);
  }

  public WLAddress(LatLng position) {
    setPosition(position);
  }

  /**
   * Both error kinds share the dropped-pin title and differ only in their subtitles.
   */
  public static String getTitle(Context context, WLAddress address) {
    final Resources res = context.getResources();
    switch (address.getAddressType()) {
      case PLACE:
      case ADDRESS:
      case POSITION_RESOLVED:
        return address.getTitle();
      case POSITION:
      case POSITION_ERROR_RESOLVING:
      case POSITION_ERROR_INTERNET:
        return res.getString(R.string.address_pin_dropped_title);
      default:
        return null;
    }
  }

  public static String getSubTitle(Context context, WLAddress address) {
    final Resources res = context.getResources();
    switch (address.getAddressType()) {
      case PLACE:
      case ADDRESS:
      case POSITION_RESOLVED:
        return address.getSubTitle();
      case POSITION:
        return res.getString(R.string.address_pin_dropped_subtitle);
      case POSITION_ERROR_INTERNET:
        return res.getString(R.string.address_pin_no_internet_subtitle);
      case POSITION_ERROR_RESOLVING:
        return res.getString(R.string.address_pin_fetch_error_subtitle);
      default:
        return null;
    }
  }

  public enum AddressType {
    PLACE, ADDRESS, POSITION, POSITION_ERROR_INTERNET, POSITION_ERROR_RESOLVING, POSITION_RESOLVED
  }

  public void setAddress(WLAddress address) {
    // Copies field references, so afterwards both objects share the same LatLng.
    mAddressType = address.mAddressType;
    mPosition = address.mPosition;
    mTitle = address.mTitle;
    mSubTitle = address.mSubTitle;
  }

  public void setPlace(Place place) {
    mAddressType = AddressType.PLACE;
    mPosition = place.getPosition();
    mTitle = place.getName();
    mSubTitle = place.getVicinity();
  }

  public void setAddress(Address address) {
    mAddressType = AddressType.ADDRESS;
    mPosition = new LatLng(address.getLatitude(), address.getLongitude());
    // The title is the first address line and the subtitle is the remaining lines, as AddressUtils
    // formats them.
    mTitle = AddressUtils.getFirstAddressLine(address);
    mSubTitle = AddressUtils.getAddressLinesFromSecond(address);
  }

  public void setErrorInternet() {
    // The position is kept and only the text is cleared, so the static getTitle then returns the
    // dropped-pin string.
    mAddressType = AddressType.POSITION_ERROR_INTERNET;
    mTitle = null;
    mSubTitle = null;
  }

  public void setErrorResolving() {
    mAddressType = AddressType.POSITION_ERROR_RESOLVING;
    mTitle = null;
    mSubTitle = null;
  }

  public AddressType getAddressType() {
    return mAddressType;
  }

  public boolean isPosition() {
    return mAddressType == AddressType.POSITION;
  }

  public boolean isPositionError() {
    return mAddressType == AddressType.POSITION_ERROR_INTERNET ||
            mAddressType == AddressType.POSITION_ERROR_RESOLVING;
  }

  public boolean isPositionResolved() {
    return mAddressType == AddressType.POSITION_RESOLVED;
  }

  public void setPositionResolved(Address address) {
    // Keeps the existing position and fills in the text from the given Address.
    mAddressType = AddressType.POSITION_RESOLVED;
    mTitle = AddressUtils.getFirstAddressLine(address);
    mSubTitle = AddressUtils.getAddressLinesFromSecond(address);
  }

  public String getTitle() {
    return mTitle;
  }

  public String getSubTitle() {
    return mSubTitle;
  }

  @Override
  public LatLng getPosition() {
    return mPosition;
  }

  public void setPosition(LatLng position) {
    mAddressType = AddressType.POSITION;
    mPosition = position;
    mTitle = null;
    mSubTitle = null;
  }

  @Override
  public String getName() {
    // Returns the raw title, which is null for the pin and error kinds, rather than the resource
    // text from the static getTitle.
    return getTitle();
  }
}
