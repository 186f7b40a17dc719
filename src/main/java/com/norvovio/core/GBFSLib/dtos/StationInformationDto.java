/*
 * Carries one station's descriptive data: identifiers, name, address parts, region, post code,
 * rental methods, capacity, coordinates and a key-dispenser flag. Each ATTRIBUTE_ constant holds
 * the same string as the snake_case field it belongs to. The class is a plain mutable record: the
 * constructor fills every field, camelCase accessors read and replace them, and getId derives a
 * numeric identity from the string station id.
 */
package com.norvovio.core.GBFSLib.dtos;

import com.norvovio.core.util.Identifiable;

import java.util.HashSet;
import java.util.Set;

public class StationInformationDto implements Identifiable {
    public static final String ATTRIBUTE_CAPACITY = "capacity";
    public static final String ATTRIBUTE_HAS_BIKE_KEY_DISPENCER = "norvovio_has_key_dispenser";
    public static final String ATTRIBUTE_NAME = "name";
    public static final String ATTRIBUTE_SHORT_NAME = "short_name";
    public static final String ATTRIBUTE_LAT = "lat";
    public static final String ATTRIBUTE_LON = "lon";
    public static final String ATTRIBUTE_ADDRESS = "address";
    public static final String ATTRIBUTE_CROSS_STREET = "cross_street";
    public static final String ATTRIBUTE_REGION_ID = "region_id";
    public static final String ATTRIBUTE_POST_CODE = "post_code";
    public static final String ATTRIBUTE_RENTAL_METHODS = "rental_methods";
    public static final String ATTRIBUTE_STATION_ID = "station_id";


    /**
     * Kept as a string; getId needs it to hold a decimal number that fits in a long.
     */
    private String station_id;
    private String short_name;
    private String address;
    private String cross_street;
    private Long region_id;
    private String post_code;
    /**
     * May be null after construction or setRentalMethods(null); getRentalMethods replaces null
     * with an empty set.
     */
    private Set<GbfsRentalMethod> rental_methods;
    /**
     * Boxed, like lat and lon, so each may be null and callers that unbox must check first.
     */
    private Integer capacity;
    private Double lat;
    private Double lon;
    private String name;
    private boolean norvovio_has_key_dispenser;


    /**
     * Parameter order differs from field order: name comes second, before short_name, so
     * positional calls must follow this signature. The rental-method set is stored as the same
     * reference that was passed in.
     */
    public StationInformationDto(String station_id, String name, String short_name, String address, String cross_street,
                                 Long region_id, String post_code, Set<GbfsRentalMethod> rental_methods,
                                 Integer capacity, Double lat, Double lon, boolean norvovio_has_key_dispenser) {
        this.station_id = station_id;
        this.short_name = short_name;
        this.address = address;
        this.cross_street = cross_street;
        this.region_id = region_id;
        this.post_code = post_code;
        this.rental_methods = rental_methods;
        this.capacity = capacity;
        this.lat = lat;
        this.lon = lon;
        this.name = name;
        this.norvovio_has_key_dispenser = norvovio_has_key_dispenser;
    }

    @Override
    public long getId() {
        // Long.parseLong throws NumberFormatException for a null, empty or non-numeric id; "042"
        // gives 42, so ids that differ only in leading zeros share one numeric id.
        return Long.parseLong(station_id);
    }

    public String getStationId() { return station_id; }
    public void setStationId(String station_id) { this.station_id = station_id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getShortName() { return short_name; }
    public void setShortName(String short_name) { this.short_name = short_name; }

    public Double getLat() { return lat; }
    public void setLat(Double lat) { this.lat = lat; }

    public Double getLon() { return lon; }
    public void setLon(Double lon) { this.lon = lon; }

    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }

    public  String getCrossStreet() { return cross_street; }
    public void setCrossStreet(String cross_street) {this.cross_street = cross_street; }

    public Long getRegionId() { return region_id; }
    public void setRegionId(Long region_id) { this.region_id = region_id; }

    public String  getPostCode() { return post_code; }
    public void setPostCode(String post_code) { this.post_code = post_code;}

    public Set<GbfsRentalMethod> getRentalMethods() {
        // Creates and stores an empty set on first access when none was given, so additions made
        // through the returned set persist in this object.
        if (rental_methods==null)
            rental_methods = new HashSet<>();

        return rental_methods;
    }
    public void setRentalMethods(Set<GbfsRentalMethod> rental_methods) { this.rental_methods = rental_methods;}

    public Integer getCapacity() { return capacity; }
    public void setCapacity(Integer capacity) {this.capacity = capacity;}

    public boolean hasBikeKeyDispencer() { return norvovio_has_key_dispenser; }
    public void setHasBikeKeyDispencer(boolean norvovio_has_key_dispenser) { this.norvovio_has_key_dispenser = norvovio_has_key_dispenser; }

}
