/*
 * Floating action button whose resource lookups go through a wrapper that swaps one dimension.
 * getResources hands out a DimensionOverrideResources built around the normal resources. Its
 * getDimension redirects design_fab_image_size to bike_dock_fab_content_size before asking the
 * wrapped object, so any getDimension lookup of that id through this view gets the other size.
 */
package com.norvovio.core.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

import com.norvovio.core.R;

public class BikeDockFab extends FloatingActionButton {

    /**
     * Created on the first getResources call and reused for every later call.
     */
    private DimensionOverrideResources wrappedResources;

    public BikeDockFab(Context context) {
        super(context);
    }

    public BikeDockFab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BikeDockFab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public Resources getResources() {
        if (wrappedResources == null) {
            wrappedResources = new DimensionOverrideResources(super.getResources());
        }
        return wrappedResources;
    }

    /**
     * A resources wrapper which overrides the dimensions of the FloatingActionButton widget size.
     */
    private static class DimensionOverrideResources extends Resources {

        private final Resources baseResources;

        public DimensionOverrideResources(Resources res) {
            // Shares the base object's assets, display metrics and configuration, so lookups other
            // than getDimension resolve as they would on the base.
            super(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration());
            baseResources = res;
        }

        /**
         * Override the dimension size for {@link R.dimen#design_fab_image_size}.
         */
        @Override public float getDimension(int id) {

            if (id == R.dimen.design_fab_image_size) {
                id = R.dimen.bike_dock_fab_content_size;
            }

            // Every other id passes through unchanged to the base resources.
            return baseResources.getDimension(id);
        }
    }
}
