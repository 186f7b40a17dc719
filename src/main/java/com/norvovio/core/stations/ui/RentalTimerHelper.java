/*
 * Hides the rental timer button in a station map's toolbar when present; visibility is always
 * allowed and reset does nothing.
 */
package com.norvovio.core.stations.ui;

import android.widget.ImageButton;

import com.norvovio.core.R;
import com.norvovio.core.util.ViewUtils;

public class RentalTimerHelper {

    public void hideRentalTimerButton(StationMapFragment stationMapFragment) {
        ImageButton rentalTimerButton = (ImageButton) stationMapFragment.toolbar.findViewById(R.id.rental_timer_btn);

        if (rentalTimerButton != null)
            ViewUtils.setVisible(rentalTimerButton, false);
    }

    public boolean isVisibleAllowed() {
        return true;
    }

    public void reset() {
    }
}
