/*
 * Holds a directions search: an origin endpoint and a destination endpoint, each created with its
 * route endpoint type, plus the response once it is set. toString prints the origin, a dashed
 * separator line and the destination. Each endpoint prints as its type, location, extra value and
 * label on separate lines.
 */
package com.norvovio.core.stations.ui;

import com.norvovio.core.directions.SearchDirectionsResponse;
import com.google.android.gms.maps.model.LatLng;

public class SearchDirectionsRequest {
  private SearchDirectionsResponse response;
  private Endpoint origin;
  private Endpoint destination;

  /**
   * Both endpoints exist from construction, so getOrigin and getDestination return an endpoint
   * until a setter replaces it.
   */
  public SearchDirectionsRequest() {
    origin = new Endpoint(RouteEndpoint.ORIGIN);
    destination = new Endpoint(RouteEndpoint.DESTINATION);
  }

  public SearchDirectionsResponse response() {
    return response;
  }

  public void setResponse(SearchDirectionsResponse response) {
    this.response = response;
  }

  public Endpoint getOrigin() {
    return origin;
  }

  public void setOrigin(Endpoint origin) {
    this.origin = origin;
  }

  public Endpoint getDestination() {
    return destination;
  }

  public void setDestination(Endpoint destination) {
    this.destination = destination;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append(origin);
    builder.append("\n");

    builder.append("-----------------------------------");
    builder.append("\n");

    builder.append(destination);

    return builder.toString();
  }

  public static class Endpoint {
    private RouteEndpoint type;
    private LatLng latLng;
    private String label;
    private Object extra;

    public Endpoint(RouteEndpoint type) {
      this.type = type;
    }

    public LatLng location() {
      return latLng;
    }

    public void setLocation(LatLng loc) {
      latLng = loc;
    }

    public String getLabel() {
      return label;
    }

    public void setLabel(String label) {
      this.label = label;
    }

    @Override
    public String toString() {
      // StringBuilder.append writes "null" for fields that are unset, so an endpoint with only its
      // type set prints null on the other three lines.
      StringBuilder builder = new StringBuilder();

      builder.append(type);
      builder.append("\n");

      builder.append(latLng);
      builder.append("\n");

      builder.append(extra);
      builder.append("\n");

      builder.append(label);

      return builder.toString();
    }
  }
}
