/*
 * Describes one city, mostly immutable: its id, one or two station-feed URLs and their format, a
 * center stored as integer micro-degrees, optional bike-path URLs and support contacts. It also
 * carries a header that can be attached later. The constructor turns blank bike-path URLs into
 * null and precomputes the LatLng center. compareTo gives a total order over the feed, map and
 * bike-path fields with nulls first. The has* methods answer availability checks from null or
 * empty values.
 */
package com.norvovio.core.cities.model;

import com.norvovio.core.util.CoreUtils;
import com.google.android.gms.maps.model.LatLng;

public class City implements Comparable<City> {
  private final String cityId;
  private final URLType type;
  private final String url1;
  private final String url2;
  /**
   * Millionths of a degree; center holds the same point in degrees.
   */
  private final int latitude;
  private final int longitude;
  private final String bikePathsUrl;
  private final String bikePathsLegendUrl;
  private final String supportEmail;
  private final String supportPhone;
  private final String supportUrl;
  private final LatLng center;
  /**
   * The only mutable field; volatile so a header set on one thread is seen by readers on others.
   */
  private volatile CityHeader header;

  /**
   * Declaration order drives compareTo: XML < JSON2 < JSON2_STATIC < JSON_GBFS.
   */
  public enum URLType {
    XML,
    JSON2, JSON2_STATIC, JSON_GBFS
  }

  public City(
      final String cityId,
      final String url,
      final URLType type,
      final int latitude,
      final int longitude,
      final String bikePathsUrl,
      final String bikePathsLegendUrl,
      final String supportEmail,
      final String supportPhone,
      final String supportUrl) {
    // Single-URL form; url2 is null.
    this(
        cityId,
        url,
        null,
        type,
        latitude,
        longitude,
        bikePathsUrl,
        bikePathsLegendUrl,
        supportEmail,
        supportPhone,
        supportUrl);
  }

  public City(
      final String cityId,
      final String url1,
      final String url2,
      final URLType type,
      final int latitude,
      final int longitude,
      String bikePathsUrl,
      String bikePathsLegendUrl,
      final String supportEmail,
      final String supportPhone,
      final String supportUrl) {

    this.cityId = cityId;
    this.url1 = url1;
    this.url2 = url2;
    this.type = type;
    this.latitude = latitude;
    this.longitude = longitude;
    this.supportEmail = supportEmail;
    this.supportPhone = supportPhone;
    this.supportUrl = supportUrl;
    // Blank bike-path URLs become null, so hasBikePaths is false for "  " as well as null; the
    // other strings, support fields included, are stored untrimmed.
    if (bikePathsUrl != null) {
      bikePathsUrl = bikePathsUrl.trim();
      if (bikePathsUrl.length() == 0) {
        bikePathsUrl = null;
      }
    }
    this.bikePathsUrl = bikePathsUrl;
    if (bikePathsLegendUrl != null) {
      bikePathsLegendUrl = bikePathsLegendUrl.trim();
      if (bikePathsLegendUrl.length() == 0) {
        bikePathsLegendUrl = null;
      }
    }
    this.bikePathsLegendUrl = bikePathsLegendUrl;
    // Example: latitude 52520000 and longitude 13405000 give LatLng(52.52, 13.405).
    this.center = new LatLng(latitude / 1E6, longitude / 1E6);
  }

  public String getCityId() {
    return cityId;
  }

  public String getUrl() {
    return url1;
  }

  public String getUrl2() {
    return url2;
  }

  public int getLatitude() {
    return latitude;
  }

  public int getLongitude() {
    return longitude;
  }

  public URLType getURLType() {
    return type;
  }

  public boolean hasBikePaths() {
    return bikePathsUrl != null;
  }

  public String getBikePathsUrl() {
    return bikePathsUrl;
  }

  public String getBikePathsLegendUrl() {
    return bikePathsLegendUrl;
  }

  /**
   * Whether the map can show the city's pins in dock mode: every station feed type (XML, JSON2,
   * GBFS) reports free docks, so any city with a station feed can.
   */
  public boolean hasDockPins() {
    // Only a null url1 gives false; an empty string counts as present.
    return url1 != null;
  }

  @Override
  public String toString() {
    // Leaves out the support fields and the header.
    final StringBuilder sb = new StringBuilder(256);
    sb.append("City[");
    sb.append("cityId: ").append(cityId).append("\n");
    sb.append("url1: ").append(url1).append("\n");
    sb.append("url2: ").append(url2).append("\n");
    sb.append("type: ").append(type).append("\n");
    sb.append("latitude: ").append(latitude).append("\n");
    sb.append("longitude: ").append(longitude).append("\n");
    sb.append("bikePathsUrl: ").append(bikePathsUrl).append("\n");
    sb.append("bikePathsLegendUrl: ").append(bikePathsLegendUrl).append("\n");
    sb.append("center: ").append(center).append("]");
    return sb.toString();
  }

  @Override
  public int compareTo(final City another) {
    // The first difference decides, in the order cityId, url1, url2, type, latitude, longitude,
    // bikePathsUrl, bikePathsLegendUrl. Support fields and the header are ignored, so cities
    // differing only there compare as 0. A null argument returns 1, so null sorts first.
    if (another == this) {
      return 0;
    } else if (another == null) {
      return 1;
    }

    final int comparisonCityId = compareString(cityId, another.cityId);
    if (comparisonCityId != 0) {
      return comparisonCityId;
    }

    final int comparisonUrl1 = compareString(url1, another.url1);
    if (comparisonUrl1 != 0) {
      return comparisonUrl1;
    }

    final int comparisonUrl2 = compareString(url2, another.url2);
    if (comparisonUrl2 != 0) {
      return comparisonUrl2;
    }

    // A null type sorts first; two non-null types compare by enum declaration order.
    if (type != another.type) {
      if (type == null) {
        return -1;
      } else if (another.type == null) {
        return 1;
      }
      return type.compareTo(another.type);
    } else if (latitude != another.latitude) {
      // Returns only ±1, never the difference of the coordinates.
      return latitude > another.latitude ? 1 : -1;
    } else if (longitude != another.longitude) {
      return longitude > another.longitude ? 1 : -1;
    }

    int c = compareString(bikePathsUrl, another.bikePathsUrl);
    if (c != 0) {
      return c;
    }
    return compareString(bikePathsLegendUrl, another.bikePathsLegendUrl);
  }

  /**
   * Null-first string order: (null, null) gives 0, (null, "a") gives -1, ("a", null) gives 1; two
   * non-null strings use String.compareTo, which is case-sensitive.
   */
  private int compareString(final String a, final String b) {
    if (a != null && b != null) {
      return a.compareTo(b);
    } else if (a == null && b != null) {
      return -1;
    } else if (a != null && b == null) {
      return 1;
    }
    return 0;
  }

  public LatLng getCenter() {
    return center;
  }

  public CityHeader getHeader() {
    return header;
  }

  public void setHeader(CityHeader header) {
    this.header = header;
  }

  public String getSupportEmail() {
    return supportEmail;
  }

  public String getSupportPhone() {
    return supportPhone;
  }

  public boolean hasSupportPhone() {
    return !CoreUtils.isNullOrEmpty(supportPhone);
  }

  public String getSupportUrl() {
    return supportUrl;
  }

  public boolean hasSupportUrl() {
    return !CoreUtils.isNullOrEmpty(supportUrl);
  }
}
