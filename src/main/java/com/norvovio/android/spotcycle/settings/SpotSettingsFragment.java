/*
 * Extends the shared settings fragment with rows for units of measure, station refresh rate, pin
 * customization and resetting map hints. Clicks on these rows open list or confirmation dialogs,
 * each tagged with a numeric dialog id. The results come back through onItem or onOkCancelResult,
 * which use that id to decide what to store in PrefsStore and which summary label to redraw. The
 * refresh-rate labels and values are parallel arrays matched by index, and the static
 * getRefreshRateLabel maps a stored rate back to its label.
 */
package com.norvovio.android.spotcycle.settings;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.preferences.color.CustomizePinFragment;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.bp.BikePathsManagerBase;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.SettingsFragment;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.AlertDialogFragment2;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.ListDialogFragment;
import com.norvovio.core.util.GeoLocationUtils;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.util.WLGeoUtils;

import java.util.Arrays;
import java.util.List;

public class SpotSettingsFragment extends SettingsFragment
        implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener,
        BikePathsManagerBase.BikePathListener, AbstractActivity.OkCancelListener,
        ListDialogFragment.ItemSelectedListener {
    public static String tag = "SpotSettingsFragment";
    WLGeoUtils geoUtils;
    TextView miscSettingsLabel;
    TextView measurementSummaryLabel,
            refreshRateSummaryLabel;
    /**
     * These label ids line up by index with REFRESH_RATE_VALUES, so both arrays must keep the same
     * length and order.
     */
    private static final int
            REFRESH_RATE_LABELS[] = {
            R.string.prefs_stations_refresh_rate_30_sec,
            R.string.prefs_stations_refresh_rate_60_sec,
            R.string.prefs_stations_refresh_rate_120_sec,
            R.string.prefs_stations_refresh_rate_manual};
    /**
     * The values are in milliseconds (30, 60 and 120 seconds), with -1 for manual refresh. They
     * are stored as strings because the list dialog works with string values.
     */
    private static final String REFRESH_RATE_VALUES[] = {
            Integer.toString(30000),
            Integer.toString(60000),
            Integer.toString(120000),
            Integer.toString(-1)};

    /**
     * Looks up the rate among the stored values and, if it is not there, uses the fallback's
     * position instead; it returns 0 when neither is found. For example, a rate of 45000 is not
     * found, so the fallback 60000 at index 1 gives the 60-second label.
     */
    public static int getRefreshRateLabel(int rate, int fallback) {
        String rateVal = Integer.toString(rate),
                fallbackVal = Integer.toString(fallback);
        List<String> strList = Arrays.asList(REFRESH_RATE_VALUES);
        int index = strList.indexOf(rateVal),
                indexFallback = strList.indexOf(fallbackVal);
        index = index < 0 ? indexFallback : index;

        return index >= 0 ? REFRESH_RATE_LABELS[index] : 0;
    }

    public SpotHomeActivity.ColorDialogState setupControls() {
        // Casts the shared mState, so it depends on the host having set that state to a
        // SpotHomeActivity.ColorDialogState.
        return (SpotHomeActivity.ColorDialogState) mState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init() runs here so that geoUtils is set before onViewCreated reads it for the
        // measurement summary.
        init();
    }

    @Override
    protected void init() {
        super.init();

        //initialize geoUtils
        geoUtils = GeoLocationUtils.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        Resources resources = DialogStyles.defaultStyle.getResources(getContext());
        miscSettingsLabel = (TextView) v.findViewById(R.id.settings_misc_settings_lbl);
        miscSettingsLabel.setTextColor(resources.getColor(R.color.section_header_text_dark));

        measurementSummaryLabel = (TextView) v.findViewById(R.id.units_of_measure_summary_lbl);
        // Both the summary rows and the two label rows route clicks to this fragment's onClick,
        // which tells them apart by view id.
        v.findViewById(R.id.units_of_measure_wrap).setOnClickListener(this);

        refreshRateSummaryLabel = (TextView) v.findViewById(R.id.stations_refresh_rate_summary_lbl);
        v.findViewById(R.id.stations_refresh_rate_wrap).setOnClickListener(this);

        v.findViewById(R.id.customize_pin_lbl).setOnClickListener(this);

        v.findViewById(R.id.reset_map_hints_lbl).setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateMeasurementSummary();
        updateRefreshRateSummary();
    }

    private void updateMeasurementSummary() {
        // A measurement system value of 0 shows the metric summary, and any other value shows the
        // imperial one.
        int labelId = geoUtils.getMeasurementSystem() == 0 ? R.string
                .prefs_measurement_unit_metric_summary : R.string
                .prefs_measurement_unit_imperial_summary;

        measurementSummaryLabel.setText(getString(labelId));
    }

    private void updateRefreshRateSummary() {
        // 60000 is the default when no interval is stored, and it is also the fallback when the
        // stored value matches none of the listed rates.
        int rate = PrefsStore.getStationsRefreshInterval(60000);
        int labelId = getRefreshRateLabel(rate, 60000);
        refreshRateSummaryLabel.setText(getString(R.string.prefs_stations_refresh_rate_summary, getString(labelId)));
    }

    @Override
    public void onClick(View v) {
        // Calls the parent first so that the parent's own click handling still runs for the views
        // it manages.
        super.onClick(v);

        int id = v.getId();

        switch (id) {
            case R.id.units_of_measure_wrap:
                updatePois();
                break;

            case R.id.stations_refresh_rate_wrap:
                refreshBikePathState();
                break;

            case R.id.customize_pin_lbl:
                showBikePathsLoading();
                break;

            case R.id.reset_map_hints_lbl:
                showResetHintsDialog();
                break;
        }
    }

    void updatePois() {
        ListDialogFragment.ListDialogBuilder builder = new ListDialogFragment.ListDialogBuilder();
        builder.setTitle(R.string.prefs_choose_measurement_unit_dialog_title);
        builder.setLabelsResId(R.array.measurement_unit_labels);
        builder.setValuesResId(R.array.measurement_unit_values);
        builder.setSelectedValue(Integer.toString(PrefsStore.getMeasurementSystem()));
        // Dialog id 200 marks the measurement-unit choice when the result comes back in onItem.
        builder.setDialogId(200);
        builder.build().showFromFragment(this);
    }

    void refreshBikePathState() {
        ListDialogFragment.ListDialogBuilder builder = new ListDialogFragment.ListDialogBuilder();
        builder.setTitle(R.string.prefs_stations_refresh_rate_title);
        builder.setLabels(REFRESH_RATE_LABELS);
        builder.setValues(REFRESH_RATE_VALUES);
        // The current interval is selected in the list by its string value, so only rates present
        // in REFRESH_RATE_VALUES will show as checked.
        builder.setSelectedValue(Integer.toString(PrefsStore.getStationsRefreshInterval(60000)));
        // Dialog id 201 marks the refresh-rate choice in onItem.
        builder.setDialogId(201);
        builder.build().showFromFragment(this);
    }

    void showBikePathsLoading() {
        // Sets the settings visibility flag in the shared state to false before the pin
        // customization fragment is displayed.
        setupControls().settingsVisible = false;
        ((HomeActivity) mActivity).displayFragment("customizeTag", CustomizePinFragment.newInstance());
    }

    void showResetHintsDialog() {
        String message = getString(R.string.PREFERENCES_MSG_RESET_HINTS_CONFIRM);
        UiHelper.showOkCancelDialog(mActivity, 0, message, R.string.ADR_PREFERENCES_RESET_HINTS_DIALOG_RESET_BTN, R
                .string.ADR_PREFERENCES_RESET_HINTS_DIALOG_CANCEL_BTN, true, 204);
    }

    @Override
    public void onItem(int which, String value, int dialogId) {
        if (dialogId == 200) {
            // The value comes from the measurement_unit_values array, so it must parse as an
            // integer, or parseInt throws NumberFormatException.
            PrefsStore.setMeasurementSystem(Integer.parseInt(value));
            updateMeasurementSummary();
        } else if (dialogId == 201) {
            PrefsStore.setStationsRefreshInterval(Integer.parseInt(value));
            // The new interval is passed to the stations manager right away, so the change takes
            // effect without a restart. A value of -1 is passed through unchanged.
            mApp.getStationsManager().setRefreshInterval(Integer.parseInt(value));
            updateRefreshRateSummary();
        }
    }

    @Override
    public void onOkCancelResult(AlertDialogFragment2 dialog, int resultCode, int dialogId) {
        if (dialogId == 204) {
            // Hint flags are cleared only when the positive button is pressed; cancelling leaves
            // them as they were.
            if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                PrefsStore.clearHintFlags();
                Toast.makeText(mActivity, R.string.ADR_PREFERENCES_RESET_HINTS_TOAST, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
