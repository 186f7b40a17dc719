/*
 * Holds one station's live status: bike and dock counts, installed, renting and returning values
 * kept as ints, a last-reported value and a key-availability flag. Gson's @SerializedName maps
 * each snake_case key from the ATTRIBUTE_ constants onto a camelCase field, so JSON keys and Java
 * names differ. Values are stored as primitives while the constructor, getters and setters use
 * Integer, so data is boxed and unboxed in both directions; getId turns the station id string into
 * a long.
 */
package com.norvovio.core.GBFSLib.dtos;

import com.norvovio.core.util.Identifiable;
import com.google.gson.annotations.SerializedName;

public class StationStatusDto implements Identifiable {
    public static final String ATTRIBUTE_IS_RENTING = "is_renting";
    public static final String ATTRIBUTE_IS_RETURNING = "is_returning";
    public static final String ATTRIBUTE_IS_INSTALLED = "is_installed";
    public static final String ATTRIBUTE_STATION_ID = "station_id";
    public static final String ATTRIBUTE_NUM_BIKES_DISABLED = "num_bikes_disabled";
    public static final String ATTRIBUTE_LAST_REPORTED = "last_reported";
    public static final String ATTRIBUTE_NUM_DOCKS_AVAILABLE = "num_docks_available";
    public static final String ATTRIBUTE_NUM_DOCKS_DISABLED = "num_docks_disabled";
    public static final String ATTRIBUTE_NUM_BIKES_AVAILABLE = "num_bikes_available";
    public static final String ATTRIBUTE_HAS_AVAILABLE_KEYS = "norvovio_has_available_keys";

    /**
     * Renaming a field does not affect Gson, but changing an annotation value changes which JSON
     * key is read and written.
     */
    @SerializedName(ATTRIBUTE_STATION_ID)
    private String stationId;

    @SerializedName(ATTRIBUTE_NUM_BIKES_AVAILABLE)
    private int numBikeAvailable;

    @SerializedName(ATTRIBUTE_NUM_BIKES_DISABLED)
    private int numBikesDisabled;

    @SerializedName(ATTRIBUTE_NUM_DOCKS_AVAILABLE)
    private int numDocksAvailable;

    @SerializedName(ATTRIBUTE_NUM_DOCKS_DISABLED)
    private int numDocksDisabled;

    /**
     * An int rather than a boolean, so the value is carried through exactly as given.
     */
    @SerializedName(ATTRIBUTE_IS_INSTALLED)
    private int isInstalled;

    @SerializedName(ATTRIBUTE_IS_RENTING)
    private int isRenting;

    @SerializedName(ATTRIBUTE_IS_RETURNING)
    private int isReturning;

    /**
     * Stored as a raw long with no unit conversion; getLastReported returns exactly what was
     * supplied.
     */
    @SerializedName(ATTRIBUTE_LAST_REPORTED)
    private long lastReported;

    @SerializedName(ATTRIBUTE_HAS_AVAILABLE_KEYS)
    private boolean norvovio_has_available_keys;

    /**
     * Each Integer argument is unboxed into an int field, so passing null for any count or flag
     * throws NullPointerException; last_reported and the key flag are primitives and cannot be
     * null.
     */
    public StationStatusDto(String station_id, Integer num_bikes_available, Integer num_bikes_disabled,
                            Integer num_docks_available, Integer num_docks_disabled, Integer is_installed,
                            Integer is_renting, Integer is_returning, long last_reported, boolean norvovio_has_available_keys) {
        this.stationId = station_id;
        this.numBikeAvailable = num_bikes_available;
        this.numBikesDisabled = num_bikes_disabled;
        this.numDocksAvailable = num_docks_available;
        this.numDocksDisabled = num_docks_disabled;
        this.isInstalled = is_installed;
        this.isRenting = is_renting;
        this.isReturning = is_returning;
        this.lastReported = last_reported;
        this.norvovio_has_available_keys = norvovio_has_available_keys;
    }

    @Override public long getId() {
        // Throws NumberFormatException when stationId is null or not a decimal number in long
        // range; "7" yields 7.
        return Long.parseLong(stationId);
    }

    public String getStationId() {
        return stationId;
    }
    public void setStationId(String stationId) { this.stationId = stationId; }

    /**
     * Boxes the primitive field, so the result is never null; the other Integer getters here
     * behave the same.
     */
    public Integer getNumBikeAvailable() {
        return numBikeAvailable;
    }
    /**
     * Unboxes its argument, so null throws NullPointerException; every Integer setter here behaves
     * the same.
     */
    public void setNumBikeAvailable(Integer num_bikes_available) { this.numBikeAvailable = num_bikes_available; }

    public Integer getNumBikesDisabled() {
        return numBikesDisabled;
    }
    public void setNumBikesDisabled(Integer num_bikes_disabled) {
        this.numBikesDisabled = num_bikes_disabled;
    }

    public Integer getNumDocksAvailable() {
        return numDocksAvailable;
    }
    public void setNumDocksAvailable(Integer num_docks_available) {
        this.numDocksAvailable = num_docks_available;
    }

    public Integer getNumDocksDisabled() {
        return numDocksDisabled;
    }
    public void setNumDocksDisabled(Integer num_docks_disabled) {
        this.numDocksDisabled = num_docks_disabled;
    }

    public Integer getInstalled() {
        return isInstalled;
    }
    public void setInstalled(Integer is_installed) { this.isInstalled = is_installed; }

    public Integer getRenting() {
        return isRenting;
    }
    public void setRenting(Integer is_renting) { this.isRenting = is_renting; }

    public Integer getReturning() {
        return isReturning;
    }
    public void setReturning(Integer is_returning) { this.isReturning = is_returning; }

    public long getLastReported() {
        return lastReported;
    }
    public void setLastReported(long last_reported) { this.lastReported = last_reported; }

    public boolean hasAvailableKeys() { return norvovio_has_available_keys; }
    public void setHasAvailableKeys(boolean norvovio_has_available_keys) { this.norvovio_has_available_keys = norvovio_has_available_keys; }
}
