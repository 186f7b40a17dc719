/*
 * The two ends of a route: origin and destination.
 */
package com.norvovio.core.stations.ui;

public enum RouteEndpoint {
    ORIGIN,
    DESTINATION
}
