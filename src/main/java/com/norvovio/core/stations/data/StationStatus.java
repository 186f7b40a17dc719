package com.norvovio.core.stations.data;

/**
 * Each of Station's isInService, isOutOfService and isNotInstalled tests exactly one of these
 * values.
 */
public enum StationStatus {
    /** Indicates the station is not installed */
    NOT_INSTALLED,
    /** Indicates the station is out of service */
    OUT_OF_SERVICE,
    /** Indicates station is in service */
    IN_SERVICE
}
