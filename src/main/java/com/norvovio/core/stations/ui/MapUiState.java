/*
 * Holds the map screen's mutable state as plain fields behind getters and setters, so values
 * written by one part of the screen can be read back by others. Only a few getters derive
 * anything: the origin and destination positions, station ids taken when an end is a Station, and
 * whether the location record has a name or coordinates. The constructor starts with mode NONE,
 * pin mode BIKE, an empty address list and an empty location record. Every other field keeps
 * Java's default of null, 0 or false until it is set.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.graphics.Bitmap;

import com.norvovio.core.data.WLAddress;
import com.norvovio.core.directions.SearchDirectionStep;
import com.norvovio.core.directions.search.DirectionsSearchTask;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.util.PointOfInterest;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/*
 * State of the map screen; the shared instance is obtained through getInstance.
 */

public class MapUiState {
    private LocationMode mode;
    private PinMode pinMode;
    /**
     * Exposed as the selected interest through getSelectedInterest and setSelectedInterest,
     * separately from selectedPoi.
     */
    private PointOfInterest source;
    private PointOfInterest origin;
    private PointOfInterest destination;
    private long timestamp;
    private boolean mapReady;
    private boolean dirty;
    private long lastUpdate;
    private BottomSheetHelper.SheetState sheetState;
    /**
     * Created once in the constructor and never replaced. getAddresses returns this same list, so
     * callers change it in place.
     */
    private List<WLAddress> addresses;
    private int transportMode;
    private DirectionsSearchTask route;
    /**
     * Read and written through getDirectionsRequest and setDirectionsRequest.
     */
    private SearchDirectionsRequest startRequest;
    private SearchDirectionsRequest endRequest;
    private SearchDirectionsRequest viaRequest;
    private SearchDirectionsRequest alternateRequest;
    private boolean routeRequested;
    private SearchDirectionStep selectedStep;
    private PointOfInterest selectedPoi;
    /**
     * Exposed through isRouteActive and setRouteActive.
     */
    private boolean navigating;


    private CameraPosition cameraPosition;
    private int zoom;
    private boolean following;

    private Bitmap bitmap;
    private int selectedIndex;
    private String title;
    private boolean searchPending;
    private String query;
    private LatLngBounds bounds;
    private LatLng center;
    /**
     * Reported as the suggested from station. Unlike getOriginStationId, it is stored directly and
     * not derived from origin.
     */
    private Long sourceStationId;
    /**
     * Reported as the suggested to station, stored apart from destination.
     */
    private Long destStationId;
    protected int padding;
    /**
     * Public, so callers can also change the record directly without going through setLocation or
     * clearLocation.
     */
    public LocationData location;
    private boolean busy = false;
    private int modeId;
    private boolean favoritesOnly;
    private String cityId;

    /**
     * Delegates to MapUiStateSingleton.createInstance, which builds the instance on the first call
     * and returns that same object on later calls.
     */
    public static MapUiState getInstance(Context ctx) {
        return MapUiStateSingleton.createInstance(ctx);
    }

    /**
     * Protected, so only subclasses such as MapUiStateSingleton construct it.
     */
    protected MapUiState() {
        this.mode = LocationMode.NONE;
        this.pinMode = PinMode.BIKE;
        this.addresses = new ArrayList<WLAddress>();
        location = new LocationData();
    }

    public LocationMode getMode() {
        return mode;
    }

    public void setMode(LocationMode mode) {
        this.mode = mode;
    }

    public boolean isMapReady() {
        return mapReady;
    }

    public void setMapReady(boolean mapReady) {
        this.mapReady = mapReady;
    }

    public BottomSheetHelper.SheetState getSheetState() {
        return sheetState;
    }

    public void setSheetState(BottomSheetHelper.SheetState sheetState) {
        this.sheetState = sheetState;
    }

    public PinMode getPinMode() {
        return pinMode;
    }

    public void setPinMode(PinMode pinMode) {
        this.pinMode = pinMode;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public PointOfInterest getSelectedInterest() {
        return source;
    }

    public void setSelectedInterest(PointOfInterest source) {
        this.source = source;
    }

    public PointOfInterest getOrigin() {
        return origin;
    }

    public void setOrigin(PointOfInterest origin) {
        this.origin = origin;
    }

    /**
     * Null when no origin is set; otherwise the origin's own position.
     */
    public LatLng getOriginLatLng() {
        return toLatLng(origin);
    }

    public PointOfInterest getDestination() {
        return destination;
    }

    public void setDestination(PointOfInterest destination) {
        this.destination = destination;
    }

    public LatLng getDestinationLatLng() {
        return toLatLng(destination);
    }

    public int getTransportMode() {
        return transportMode;
    }

    public void setTransportMode(int transportMode) {
        this.transportMode = transportMode;
    }

    public DirectionsSearchTask getRoute() {
        return route;
    }

    public void setRoute(DirectionsSearchTask route) {
        this.route = route;
    }

    public SearchDirectionsRequest getDirectionsRequest() {
        return startRequest;
    }

    public void setDirectionsRequest(SearchDirectionsRequest startRequest) {
        this.startRequest = startRequest;
    }

    public SearchDirectionsRequest getEndRequest() {
        return endRequest;
    }

    public void setEndRequest(SearchDirectionsRequest endRequest) {
        this.endRequest = endRequest;
    }

    public SearchDirectionsRequest getViaRequest() {
        return viaRequest;
    }

    public void setViaRequest(SearchDirectionsRequest viaRequest) {
        this.viaRequest = viaRequest;
    }

    public SearchDirectionsRequest getAlternateRequest() {
        return alternateRequest;
    }

    public void setAlternateRequest(SearchDirectionsRequest alternateRequest) {
        this.alternateRequest = alternateRequest;
    }

    public boolean isRouteRequested() {
        return routeRequested;
    }

    public void setRouteRequested(boolean routeRequested) {
        this.routeRequested = routeRequested;
    }

    public SearchDirectionStep getSelectedStep() {
        return selectedStep;
    }

    public void setSelectedStep(SearchDirectionStep selectedStep) {
        this.selectedStep = selectedStep;
    }

    public PointOfInterest getSelectedPoi() {
        return selectedPoi;
    }

    public void setSelectedPoi(PointOfInterest selectedPoi) {
        this.selectedPoi = selectedPoi;
    }

    public List<WLAddress> getAddresses() {
        return addresses;
    }

    /**
     * Shared by the origin and destination getters; a null point gives null instead of failing.
     */
    private LatLng toLatLng(PointOfInterest station) {
        return station == null ? null : station.getPosition();
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setCameraPosition(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }

    public int getZoom() {
        return zoom;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public boolean isRouteActive() {
        return navigating;
    }

    public void setRouteActive(boolean navigating) {
        this.navigating = navigating;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public void setBounds(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Id of the map mode (the presenter) that is shown: 0 stations, 1 directions editor, 2 route.
     */
    public int getModeId() {
        return modeId;
    }

    public void setModeId(int modeId) {
        this.modeId = modeId;
    }

    public boolean isFavoritesOnly() {
        return favoritesOnly;
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        this.favoritesOnly = favoritesOnly;
    }

    /**
     * Id of the city the map was last shown for, or null before the first city.
     */
    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSearchPending() {
        return searchPending;
    }

    public void setSearchPending(boolean searchPending) {
        this.searchPending = searchPending;
    }

    public Long getSuggestedFromStationId() {
        return sourceStationId;
    }

    public void setSuggestedFromStationId(Long sourceStationId) {
        this.sourceStationId = sourceStationId;
    }

    public Long getSuggestedToStationId() {
        return destStationId;
    }

    public void setSuggestedToStationId(Long destStationId) {
        this.destStationId = destStationId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * instanceof is false for null, so both an unset destination and one that is not a Station
     * give null.
     */
    public Long getDestinationStationId() {
        return destination instanceof Station ? ((Station) destination).getId() : null;
    }

    public Long getOriginStationId() {
        return origin instanceof Station ? ((Station) origin).getId() : null;
    }

    /**
     * Overwrites all three values, nulls included, so passing only a name clears any earlier
     * coordinates.
     */
    public void setLocation(String addressName, Double lat, Double lng) {
        location.name = addressName;
        location.lat = lat;
        location.lng = lng;
    }

    /**
     * Both coordinates, or a name alone, are enough. For example, a null name with lat set and lng
     * null gives false, while a name with no coordinates gives true.
     */
    public boolean hasLocation() {
        return (location.lng != null && location.lat != null) || location.name != null;
    }

    /**
     * Resets the existing record in place instead of replacing it, so anyone holding location sees
     * the change.
     */
    public void clearLocation() {
        location.name = null;
        location.lat = null;
        location.lng = null;
    }

    public String getLocationName() {
        return location.name;
    }

    public Double getLocationLat() {
        return location.lat;
    }

    public Double getLocationLng() {
        return location.lng;
    }

    /**
     * Non-static, so each record belongs to the MapUiState that created it; all fields start null.
     */
    public class LocationData {
        public String name;
        public Double lat;
        public Double lng;

        public LocationData() {
            name = null;
            lat = null;
            lng = null;
        }
    }
}
