/*
 * Hosts a Google MapView in a touch-intercepting layout, forwards the fragment lifecycle calls to
 * it, and leaves what the map shows to abstract hooks in subclasses. The MapView is built in
 * onCreate and asks for its map asynchronously; onMapReady stores the map, runs initMap, and
 * starts updates if the fragment is already resumed. onResume also starts updates, but only once
 * the map exists, so updates begin at whichever of the two comes last. onPause stops them.
 */
package com.norvovio.core.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.StationListItem;
import com.norvovio.core.ui.StateFragment;
import com.norvovio.core.ui.layout.InterceptableLinearLayout;
import com.norvovio.core.ui.layout.InterceptableViewGroup;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;

public abstract class BaseMapFragment extends StateFragment<HomeActivity<StationListItem>, StationListItem> implements OnMapReadyCallback {
	
	private MapView mapView;

    protected GoogleMap map;

    private InterceptableLinearLayout layout;

	public BaseMapFragment(){
	    super();
        // The instance is not retained across configuration changes, so the MapView and map are
        // recreated with each new activity. onDestroyView only detaches the view.
        setRetainInstance(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The MapView keeps its own state in a nested bundle under "map-view-bundle", which
        // onSaveInstanceState writes; on a first creation, or when that key is absent, the MapView
        // gets null.
        Bundle mapViewSavedInstanceState = savedInstanceState != null ? savedInstanceState.getBundle("map-view-bundle") : null;
        mapView = new MapView(getActivity());
        mapView.onCreate(mapViewSavedInstanceState);
        mapView.getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // A new layout is made for each view, while the MapView created once in onCreate is reused
        // across every view of this fragment instance.
        layout = new InterceptableLinearLayout(getContext());

        layout.setOnInterceptTouchListener(new InterceptableViewGroup.OnInterceptTouchListener() {
            @Override
            public boolean isInterceptLocked(){
                return true;
            }

            @Override
            public boolean consumeTouch(MotionEvent m){
                return false;
            }

            @Override
            public boolean interceptTouch(MotionEvent motionEvent) {
                // Each event the listener is offered goes to the subclass hook; because this
                // method and consumeTouch both return false, the event is left to the layout's own
                // handling.
                BaseMapFragment.this.onInterceptTouch(motionEvent);
                return false;
            }
        });

        layout.addView(mapView);

        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if(map != null) { // update map
            startMapUpdates();
        }
    }

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
        initMap();

        // if we've been added to the parent activity
        // immediately start map updates
        if(isResumed()) {
            startMapUpdates();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if(map != null) { // stop updating
            stopMapUpdates();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle mapViewState = new Bundle();
        mapView.onSaveInstanceState(mapViewState);
        outState.putBundle("map-view-bundle", mapViewState);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The MapView has to come off the old layout because onCreateView adds the same MapView to
        // the next layout, and a view that still has a parent cannot be added again.
        layout.removeAllViews();
        layout.setOnInterceptTouchListener(null);

        layout = null;
        releaseMapView(mapView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // map is null if the fragment is destroyed before onMapReady ran, and then clearMap is
        // skipped.
        if(map != null) {
            clearMap();
            map = null;
        }
        mapView.onDestroy();
        mapView = null;
    }

    protected abstract void initMap();
    protected abstract void startMapUpdates();
    protected abstract void stopMapUpdates();
    protected abstract void clearMap();

    protected abstract void onInterceptTouch(MotionEvent event);

    protected abstract void releaseMapView(MapView mapView);

}
