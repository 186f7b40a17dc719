/*
 * Snapshot of one station: name and terminal name, service status, report time, bike-key flags,
 * coordinates, and counts of free bikes and free docks. All fields are final except the id and a
 * volatile StationState, which another thread can swap without locking. Equality and hashing use
 * only the id, so two snapshots of the same station compare equal. Derived getters turn the counts
 * into booleans and fractions, and the status into three checks.
 */
package com.norvovio.core.stations.data;

import com.norvovio.core.shared.StationState;
import com.norvovio.core.util.PointOfInterest;
import com.norvovio.core.util.Identifiable;
import com.google.android.gms.maps.model.LatLng;

public class Station implements PointOfInterest, Identifiable {

    private long id;
    private final String name;
    private final String terminalName;
    private final StationStatus status;
    private final long lastReported;
    private final boolean isBikeKeyDispenser;
    private final boolean bikeKeysAvailable;
    private final Double latitude;
    private final Double longitude;
    private final LatLng point;
    private final int docksAvailable;
    private final int bikesAvailable;
    private volatile StationState state;

    public Station(long id,
                   String name,
                   String terminalName,
                   StationStatus status,
                   long lastReported,
                   boolean isBikeKeyDispenser,
                   boolean bikeKeysAvailable,
                   Double latitude,
                   Double longitude,
                   int docksAvailable,
                   int bikesAvailable) {
        super();
        this.id = id;
        this.name = name;
        this.terminalName = terminalName;
        this.status = status;
        this.lastReported = lastReported;
        this.isBikeKeyDispenser = isBikeKeyDispenser;
        this.bikeKeysAvailable = bikeKeysAvailable;
        this.latitude = latitude;
        this.longitude = longitude;
        this.docksAvailable = docksAvailable;
        this.bikesAvailable = bikesAvailable;
        // Both Doubles are unboxed here, so latitude and longitude must be non-null; the position
        // is built once and then shared by copies.
        point = new LatLng(latitude, longitude);
    }

    /**
     * Copies every field except state, which starts null in the copy; the LatLng is shared, not
     * rebuilt.
     */
    public Station(Station station) {
        this.id = station.id;
        this.name = station.name;
        this.terminalName = station.terminalName;
        this.status = station.status;
        this.lastReported = station.lastReported;
        this.isBikeKeyDispenser = station.isBikeKeyDispenser;
        this.bikeKeysAvailable = station.bikeKeysAvailable;
        this.latitude = station.latitude;
        this.longitude = station.longitude;
        this.docksAvailable = station.docksAvailable;
        this.bikesAvailable = station.bikesAvailable;
        this.point = station.point;
    }

    /** {@inheritDoc} */
    @Override
    public long getId() {
        return id;
    }

    /**
     * Changing the id changes equals and hashCode, so do it only while the station is not a key or
     * element in a hashed collection.
     */
    public void setId(long id) {
        this.id = id;
    }

    public StationStatus getStatus() {
        return status;
    }

    public long getLastReported() {
        return lastReported;
    }

    public boolean isBikeKeyDispenser() {
        return isBikeKeyDispenser;
    }

    public boolean isBikeKeysAvailable() {
        return bikeKeysAvailable;
    }

    /**
     * True only for a strictly positive count; zero or a negative count gives false.
     */
    public boolean areDocksAvailable() {
        return docksAvailable > 0;
    }

    public boolean areBikesAvailable() {
        return bikesAvailable > 0;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return name;
    }

    public String getTerminalName() {
        return terminalName;
    }

    public int getBikesAvailable() {
        return bikesAvailable;
    }

    public int getDocksAvailable() {
        return docksAvailable;
    }

    /**
     * Each status check compares against one enum value, so a null status makes all three return
     * false.
     */
    public boolean isOutOfService() {
        return (status == StationStatus.OUT_OF_SERVICE);
    }

    public boolean isNotInstalled() {
        return (status == StationStatus.NOT_INSTALLED);
    }

    public boolean isInService() {
        return status == StationStatus.IN_SERVICE;
    }

    /** {@inheritDoc} */
    @Override
    public LatLng getPosition() {
        return point;
    }

    @Override
    public String toString() {
        return "[id=" + id + ", name=" + name + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Station)) {
            return false;
        }
        Station station = (Station) o;
        return station.id == this.id;
    }

    @Override
    public int hashCode() {
        // Truncates the long id to its low 32 bits; ids 1 and 4294967297 share hash 1 but still
        // differ under equals.
        return (int)id;
    }

    public StationState getState() {
        return state;
    }

    public void setState(StationState state) {
        this.state = state;
    }

    /**
     * @return Returns fraction of bikes available to total number of locks at the station
     */
    public float getBikesPercent() {
        int total = bikesAvailable + docksAvailable;
        // Example: 3 bikes and 9 docks give 3/12 = 0.25; with no bikes and no docks the result is
        // 0 rather than NaN.
        return (total != 0) ? bikesAvailable/(float)total : 0;
    }

    /**
     * @return Returns fraction of docks (locks) available to total number of locks at the station
     */
    public float getDocksPercent() {
        int total = bikesAvailable + docksAvailable;
        // Complements getBikesPercent: 3 bikes and 9 docks give 9/12 = 0.75, and the two fractions
        // sum to 1 whenever the total is nonzero.
        return (total != 0) ? docksAvailable/(float)total : 0;
    }

}
