/*
 * Shows the state of the station data refresh: a spinner or a clock icon, the data time, a status
 * text and a tinted label background. The RefreshStations_ subclass binds the view fields and then
 * calls tintProgress. setUpdateStatusState writes to all five views, so it can only run after that
 * binding.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.stations.data.UpdateStatus;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.widgets.WLProgressView;

public class RefreshStations extends FrameLayout {
  // Bound by the generated RefreshStations_ subclass
  WLProgressView progressView;
  LinearLayout layoutWrap;
  ImageView clockImage;
  TextView dateTimeLabel;
  TextView statusLabel;

  public RefreshStations(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Tints the spinner with the default dialog style's primary colour; progressView must already be
   * bound.
   */
  void tintProgress() {
    Resources style = DialogStyles.defaultStyle.getResources(getContext());
    progressView.setColorFilter(style.getColor(R.color.primary_color));
  }

  public void setUpdateStatusState(UpdateStatus.State state) {
    Context context = getContext();
    Resources style = DialogStyles.defaultStyle.getResources(context);
    ViewUtils.setVisible(progressView, state.mUpdating);
    ViewUtils.setVisible(clockImage, !state.mUpdating);

    // Shows only the time when the data is from today, and the full date and time otherwise.
    String dateText =
        state.isSameDay()
            ? CoreUtils.formatTime(context, state.mDataTime.toMillis(false))
            : CoreUtils.formatDateTime(context, state.mDataTime.toMillis(false));

    dateTimeLabel.setText(dateText);

    int status =
        selectResource(
            state,
            R.string.LBL_STATUS_STATIONS_REFRESH_UNCHANGED,
            R.string.LBL_STATUS_STATIONS_REFRESH_REFRESHING,
            R.string.LBL_STATUS_STATIONS_REFRESH_SUCCESS,
            R.string.LBL_STATUS_STATIONS_REFRESH_FAILURE);
    // Unchanged and refreshing share the same background colour.
    int bgColor =
        selectResource(
            state,
            R.color.stations_data_fetch_background,
            R.color.stations_data_fetch_background,
            R.color.stations_data_fetch_success_background,
            R.color.stations_data_fetch_failure_background);

    statusLabel.setText(status);
    // SRC_IN keeps the background drawable's own shape and replaces its colour with the tint.
    layoutWrap.getBackground().setColorFilter(style.getColor(bgColor), PorterDuff.Mode.SRC_IN);
  }

  /**
   * The checks run in order and each later match overwrites the result, so error beats new data,
   * which beats updating; for example, a state that is both updating and in error yields the
   * failure resource.
   */
  private int selectResource(UpdateStatus.State state, int cached, int fetching, int changed, int error) {
    // Default to unchanged
    int result = cached;

    // Check to see if data is being fetched
    if (state.mUpdating) {
      result = fetching;
    }

    // Check to see if new data arrived
    if (state.mNewData) {
      result = changed;
    }

    // Check to see if there was an error
    if (state.mIsError) {
      result = error;
    }

    return result;
  }
}
