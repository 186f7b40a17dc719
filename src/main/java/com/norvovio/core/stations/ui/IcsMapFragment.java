/*
 * On API levels up to ICE_CREAM_SANDWICH_MR1, the map view is wrapped in an inflated layout with a
 * progress view and kept hidden until a test camera move shows that it draws. On later levels
 * every workaround step is skipped, and isMapReady returns true. If the map has no size yet,
 * onResume waits for the first layout; a one-shot layout listener then shows the map and schedules
 * a check 100 ms later, and that check starts a 1 ms camera animation. Finishing or cancelling the
 * animation, or a 1000 ms timeout, leads to showMap, which hides the progress view, clears the
 * detecting flag and calls onMapShown.
 */
package com.norvovio.core.stations.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.FrameLayout;

import com.norvovio.core.R;
import com.norvovio.core.map.BaseMapFragment;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

/**
 * This is a special fragment that deals with the fact that ICS on some phones causes the
 * map view to render a black square.  Logic here will hide the map until the
 * black square is removed.
 */
abstract public class IcsMapFragment extends BaseMapFragment {

    protected static final String TAG = "MapFragmentICS";

    /**
     * Evaluated once when the class loads; every workaround branch tests it.
     */
    private static final boolean icsWorkaround = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;

    private ViewGroup wrapper;

    private View mapView2;
    private View progressView;

    /**
     * Set when onResume registers the layout listener, and cleared by showMap or onDestroyView.
     * While it is set, isMapReady returns false and onResume does not register the listener again.
     */
    private boolean detectingBlackSquare;
    /**
     * Holds the pending timeout. Its runnable only acts while it is still this value, so setting
     * the field to null disarms it.
     */
    private Runnable detectorTimeout = null;

    private OnGlobalLayoutListener layoutListener;
    private GoogleMap.CancelableCallback cameraListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (icsWorkaround) {
            Logger.logInfo(TAG, "is ICS, creating...");
            layoutListener = new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself first makes the listener fire only once per registration.
                    ViewUtils.removeGlobalLayoutListener(mapView2, this);
                    setupBlackSquareDetector();
                }
            };
            cameraListener = new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    onCameraAnimated();
                }

                @Override
                public void onCancel() {
                    onCameraAnimationCancelled();
                }
            };
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, containerView, savedInstanceState);
        if (icsWorkaround) {
            Logger.logInfo(TAG, "is ICS, intercepting view and returning view wrapper...");
            mapView2 = v;
            // Inflated without a parent because the wrapper itself is returned as the fragment's
            // root view.
            wrapper = (ViewGroup) inflater.inflate(R.layout.map_fragment_ics, null);
            // Index 0 puts the map beneath the wrapper's own children, so the progress view draws
            // over it.
            wrapper.addView(mapView2, 0, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER));

            ViewUtils.setVisible(mapView2, false);
            progressView = wrapper.findViewById(R.id.progress_wrap);
            v = wrapper;
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (icsWorkaround) {
            // A width or height of 0 means the map is not laid out yet, so detection waits for
            // layout. If the map is already sized, the map and progress views are just toggled,
            // and onMapShown is not called from this branch.
            if ((mapView2.getWidth() == 0 || mapView2.getHeight() == 0) && !detectingBlackSquare) {
                Logger.logInfo(TAG, "adding layout listener to detect black square");
                detectingBlackSquare = true;
                // wait until size is established
                mapView2.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            } else if (!detectingBlackSquare) {
                ViewUtils.setVisible(mapView2, true);
                ViewUtils.setVisible(progressView, false);
            }
        }
    }

    @Override
    protected void releaseMapView(MapView currentMapView) {
        if (icsWorkaround) {
            // On other API levels this override does nothing.
            wrapper.removeView(mapView2);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        wrapper = null;
        mapView2 = null;
        progressView = null;
        // Clearing wrapper and detectorTimeout turns any check or timeout runnable that is still
        // posted into a no-op once the view is gone.
        detectorTimeout = null;
        detectingBlackSquare = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        layoutListener = null;
        cameraListener = null;
    }

    public boolean isIcsMode() {
        return icsWorkaround;
    }

    public void showProgress() {
        Logger.logInfo(TAG, "map going away, show progress to hide black square");
        ViewUtils.setVisible(progressView, true);
    }

    public boolean isMapReady() {
        return !icsWorkaround || !detectingBlackSquare;
    }

    /**
     * Method is called when the map is shown (and the black square is gone).
     */
    abstract protected void onMapShown();

    private void setupBlackSquareDetector() {
        Logger.logInfo(TAG, "setup black square detector...");

        ViewUtils.setVisible(mapView2, true);

        final ViewGroup postedWrapper = wrapper;
        wrapper.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the view was destroyed or recreated within the 100 ms, wrapper no longer
                // matches the captured one and the check is skipped.
                if (postedWrapper == wrapper) {
                    detectBlackSquareGone();
                }
            }
        }, 100);
    }

    private void detectBlackSquareGone() {
        Logger.logInfo(TAG, "detecting if black square is gone...");

        // we create a camera move that will go nowhere
        // if all goes well the camera animation callback tells us when the black square
        // has been removed
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(map.getCameraPosition());
        // Animating to the current camera position for 1 ms moves nothing; cameraListener's
        // onFinish or onCancel then reports that the animation ended.
        map.animateCamera(cameraUpdate, 1, cameraListener);

        detectorTimeout = new Runnable() {
            @Override
            public void run() {
                // If the camera callback arrives first, showMap sets the field to null, so the
                // timeout running at 1000 ms sees a different value and does nothing.
                if (this == detectorTimeout) {
                    Logger.logInfo(TAG, "could not detect if black square is gone, show the map anyways");
                    showMap();
                }
            }
        };
        wrapper.postDelayed(detectorTimeout, 1000);
    }

    private void onCameraAnimated() {
        Logger.logInfo(TAG, "camera was animated, black square must be gone, show the map");
        showMap();
    }

    private void onCameraAnimationCancelled() {
        Logger.logInfo(TAG, "camera animation was cancelled, black square must be gone, show the map");
        showMap();
    }

    private void showMap() {
        Logger.logInfo(TAG, "clean up black square detector");
        detectorTimeout = null;
        ViewUtils.setVisible(progressView, false);
        detectingBlackSquare = false;
        onMapShown();
    }
}
