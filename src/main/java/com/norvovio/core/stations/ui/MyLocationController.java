/*
 * Drives the locate button through three modes, NONE, MYLOCATION and COMPASS, kept in the shared
 * modeStore. Clicks cycle them, and COMPASS is skipped when no orientation sensor is available.
 * Camera moves requested here go through MapCallback.onMapChanged with reason 2. Touch drags,
 * camera moves with any other reason, and target changes while following switch back to NONE. In
 * COMPASS mode orientation events rotate the camera bearing. attach must come before the other
 * callbacks, which do nothing until it sets active.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.norvovio.core.R;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class MyLocationController implements SensorEventListener, View.OnClickListener {

	public static MyLocationController getInstance(Context context) {
		return MyLocationControllerImpl.create(context);
	} 
	
	/**
	 * Trace: zoom 10 becomes 15; zoom 17 stays 17; zoom 21 is capped to 19. Bearing 0 undoes any
	 * compass rotation.
	 */
	public static CameraUpdate buildCameraUpdate(GoogleMap map, LatLng position) {
        // zoom in when the map is zoomed far out, but never closer than TOO_FAR_ZOOM
        float zoom = map.getCameraPosition().zoom;
        if (zoom <= 13f) {
        	zoom = MyLocationController.LOCATION_GAINED_ZOOM;
        }
        zoom = Math.min(MyLocationController.TOO_FAR_ZOOM, zoom);
        
        CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
        		.target(position)
        		.zoom(zoom)
        		.bearing(0)
        		.build());
        return updateCamera;
	}
	
    private MapCallback cameraController;

    MapUiState modeStore;

    SensorManager sensorManager;
    WLGeoUtils geoUtils;
    Context context;

    private Sensor compassSensor;
    private ImageButton locateButton;
    private LocationMarker locationMarker;
    private GoogleMap map;

    private boolean hasCompassSensor;
    private boolean sensorListening;
    private float lastAzimuth;
    
    /**
     * Cleared before each move this class requests, so the next onCameraChanged only records the
     * target instead of treating it as a user move.
     */
    private boolean hasCameraPosition;
    private LatLng lastTarget;

    /**
     * Sensor events since the last camera update; the 30th forces an update even without a large
     * turn.
     */
    private int sensorEventCount;

    private boolean active = false;

    private float touchStartY;
    private float touchStartX;

    private static final float TOO_FAR_ZOOM = 19f;
    private static final float LOCATION_GAINED_ZOOM = 15f;

	/**
	 * The fields are assigned before initCompassState because the mode switch it triggers uses the
	 * marker, button, map and callback. active is set last, so it starts false while that switch
	 * runs.
	 */
	public void attach(GoogleMap map, MapCallback cameraController, LocationMarker locationMarker, ImageButton locateButton) {

    	this.map = map;
    	this.cameraController = cameraController;
    	this.locationMarker = locationMarker;
    	this.locateButton = locateButton;
    	this.locateButton.setOnClickListener(this);
    	
        initCompassState();
        active  = true;
	}

    /**
     * Needs a prior attach, since it dereferences locateButton. sensorManager is kept, so the
     * sensor can still be unregistered after the other references are dropped.
     */
    public void detach() {
    	active = false;
    	this.map = null;
    	this.cameraController = null;
    	this.locationMarker = null;
    	this.locateButton.setOnClickListener(null);
    	this.locateButton = null;
    	this.compassSensor = null;
    	unregisterSensor();
    }

    private boolean registerSensor() {
        sensorListening = true;
        // The registerListener result is passed back, and switchToCompass stores it as
        // hasCompassSensor.
        return sensorManager.registerListener(this, compassSensor, SensorManager.SENSOR_DELAY_UI);
    }

    private void unregisterSensor() {
        sensorListening = false;
        sensorManager.unregisterListener(this);
    }

    private void initCompassState() {
        Location lastLocation = geoUtils.getLastLocation();
        compassSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        // Both branches restore the stored mode, or NONE when no location is known yet; only
        // hasCompassSensor differs. Nothing is animated.
        if (sensorList.size() > 0) {
            hasCompassSensor = true;
            setMode(lastLocation != null ? modeStore.getMode() : LocationMode.NONE, false);
        } else {
            hasCompassSensor = false;
            setMode(lastLocation != null ? modeStore.getMode() : LocationMode.NONE, false);
        }
    }

    public void onTouch(MotionEvent motion) {
        if (active) {
	    	LocationMode mode = modeStore.getMode();
	    	int eventAction = motion.getAction();
	        float currentX = motion.getX();
	        float currentY = motion.getY();
	
	        if(eventAction == MotionEvent.ACTION_DOWN) {
	            touchStartY = currentY;
	            touchStartX = currentX;
	        } else if(motion.getAction() == MotionEvent.ACTION_MOVE) {
	        	// dragging the map while the location is followed
	        	// switches immediately to "none" mode
	        	if(mode != LocationMode.NONE) {
	        		// Example: down at (100,100) and move to (105,112) gives max(12,5)=12, which
	        		// is over 10, so following stops.
	        		float max = Math.max(Math.abs(touchStartY - currentY), Math.abs(touchStartX - currentX));
	        		if (max > 10) {
	        			switchToNone();
	        		}
	        	}
	        }
        }
    }

    public void onCameraMoveStarted(int reason) {
        if (active) {
	    	// reason 2 is a camera move started by the app itself
	    	if (reason != 2) {
	            LocationMode mode = modeStore.getMode();
	            if (mode != LocationMode.NONE) {
	                switchToNone();
	            }
	        }
        }
    }

    public void onCameraChanged(CameraPosition position) {
        if (active) {
	        LocationMode mode = modeStore.getMode();
	        // check that this is our location-related change
	        if (mode == LocationMode.MYLOCATION && hasCameraPosition) {
	            if (lastTarget == null || !lastTarget.equals(position.target)) {
	                switchToNone();
	            }
	        }
	        if (!hasCameraPosition) {
	            hasCameraPosition = true;
	        }
	        lastTarget = position.target;
        }
    }

    public void onLocationChanged(Location location) {
        if (active) {
        	// Re-centres on the new fix unless the mode is NONE.
        	updateCamera();
        }
    }

    @Override
    public void onClick(View view) {
        LocationMode mode = modeStore.getMode();
        
        // The cycle is NONE, then MYLOCATION, then COMPASS, then NONE; without a compass sensor a
        // click in MYLOCATION re-centres and stays in that mode.
        if (mode == LocationMode.NONE) {
            startLocating();
        } else if(mode == LocationMode.MYLOCATION) {
            if (hasCompassSensor) {
                switchToCompass(true);
            } else {
                switchToLocation(true);
            }
        } else if (mode == LocationMode.COMPASS) {
            switchToNone();
        }
    }

    private void setMode(LocationMode mode, boolean shouldAnimate) {
        // A stored COMPASS mode falls back to MYLOCATION when the sensor is missing.
        if (mode == LocationMode.COMPASS) {
            if (hasCompassSensor) {
                switchToCompass(shouldAnimate);
            } else {
                switchToLocation(shouldAnimate);
            }
        } else if (mode == LocationMode.MYLOCATION) {
            switchToLocation(shouldAnimate);
        } else if (mode == LocationMode.NONE) {
            switchToNone();
        }
    }

    private void startLocating() {
        Location lastLocation = geoUtils.getLastLocation();
        if (lastLocation != null) {
            switchToLocation(true);
        } else {
            // The mode stays NONE; only the camera bearing is reset.
            Toast.makeText(context, context.getString(R.string.toast_location_not_available), Toast.LENGTH_SHORT).show();
            resetCamera();
        }
    }

    private void switchToCompass(boolean animate) {
        modeStore.setMode(LocationMode.COMPASS);

        // A failed registration clears hasCompassSensor, so later clicks from MYLOCATION no longer
        // offer the compass.
        hasCompassSensor = registerSensor();
        locateButton.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.action_button_compass,
        		R.color.my_location_btn_focused_color));
        
        hasCameraPosition = false;

        LatLng lastLatLng = geoUtils.getLastLatLng();

        // Rebuilds the marker with the compass icon; a null location removes it instead.
        locationMarker.setPosition(lastLatLng, true);

        if(lastLatLng != null && animate) {
            CameraPosition.Builder builder = new CameraPosition.Builder();

            // Keeps the current zoom and turns the map to the last known heading.
            CameraPosition cameraPosition = builder.target(lastLatLng)
    	            .zoom(map.getCameraPosition().zoom)
    	            .bearing(lastAzimuth)
    	            .build();
            
            CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(cameraPosition);
            cameraController.onMapChanged(updateCamera, 2);            
        }
    }

    private void switchToLocation(boolean animate) {
        // Stopping the sensor first keeps compass events from rotating the camera in this mode.
        unregisterSensor();
        modeStore.setMode(LocationMode.MYLOCATION);

        locateButton.setImageDrawable(ViewUtils.getTintedDrawable(context, R.drawable.action_button_locate,
    			R.color.my_location_btn_focused_color));

        hasCameraPosition = false;

        LatLng lastLatLng = geoUtils.getLastLatLng();

        locationMarker.setPosition(lastLatLng, false);
        
        if (lastLatLng != null && animate) {
        	CameraUpdate updateCamera = buildCameraUpdate(map, lastLatLng);
            cameraController.onMapChanged(updateCamera, 2);
        } else {
            // Reached when there is no location or no animation was asked for; the camera stays
            // put but is turned north.
            resetCamera(); // this sets bearing to 0
        }
    }

    private void switchToNone() {
        unregisterSensor();
        modeStore.setMode(LocationMode.NONE);
        // A plain resource plus colour filter in the normal colour replaces the focused tint of
        // the other modes.
        locateButton.setImageResource(R.drawable.action_button_locate);
        locateButton.getDrawable().setColorFilter(context.getResources().getColor(R.color.my_location_btn_normal_color),
        		PorterDuff.Mode.SRC_IN);

        LatLng latLng = geoUtils.getLastLatLng();
        // The marker keeps showing the last location in its non-compass style.
        locationMarker.setPosition(latLng, false);
    }

    private void resetCamera() {
        // Copies the whole current camera and changes only the bearing.
        CameraPosition.Builder builder = new CameraPosition.Builder(map.getCameraPosition());
        CameraPosition cameraPosition = builder.bearing(0).build();
        CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(cameraPosition);
        cameraController.onMapChanged(updateCamera, 2);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // All three checks matter: events that arrive after unregistering or after leaving COMPASS
        // are ignored.
        if (sensorListening && sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION && modeStore.getMode() == LocationMode.COMPASS) {
            if (context == null) {
                return;
            }

            sensorEventCount++;
            float azimuth = sensorEvent.values[0];
            // Example: with lastAzimuth 90, a reading of 93 is skipped unless it is the 30th
            // event, while 97 updates. A jump from 359 to 1 also counts as 358 and updates.
            if(Math.abs(azimuth - lastAzimuth) > 5 || sensorEventCount == 30) {
                sensorEventCount = 0;
                Logger.logInfo("Sensor Event(Orientation changed (threshold=5) : " + Float.toString(azimuth));
                lastAzimuth = azimuth;
                updateCamera();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (!sensorListening) {
        }
    }

    private void updateCamera() {
        LocationMode mode = modeStore.getMode();
        // Nothing moves in NONE, and nothing moves when there is no fix yet.
        if (mode != LocationMode.NONE) {
            LatLng latLng = geoUtils.getLastLatLng();
            if (latLng != null) {
            	CameraPosition.Builder builder = new CameraPosition.Builder();
            	builder.target(latLng);
            	builder.zoom(map.getCameraPosition().zoom);
        		// Only COMPASS sets a bearing; MYLOCATION leaves it unset on the builder.
        		if (mode == LocationMode.COMPASS) {
                    builder.bearing(lastAzimuth);
        		}
                CameraPosition cameraPosition = builder.build();
                // Set before the move is sent, so the resulting onCameraChanged is not read as a
                // user drag.
                hasCameraPosition = false;
                CameraUpdate updateCamera = CameraUpdateFactory.newCameraPosition(cameraPosition);
                cameraController.onMapChanged(updateCamera, 2);
            }
        }
    }

}
