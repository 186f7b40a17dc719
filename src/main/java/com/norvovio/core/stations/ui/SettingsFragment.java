/*
 * Shows the map settings screen: four radio rows choose the map type, and optional rows toggle
 * bike paths, bike key dispensers and points of interest on the map, with each choice written to
 * PrefsStore. onCreate reads two resource flags before init() gathers the managers, and those
 * flags decide which rows bindViews wires and setupControls shows. onResume registers this
 * fragment with the bike path and POI managers and syncs the checkboxes, and onPause detaches it
 * again and saves the POI counts into mState for the next resume. The manager callbacks and
 * updatePois then redraw the bike path and POI rows as loading finishes, fails or the POI list
 * changes.
 */
package com.norvovio.core.stations.ui;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.bp.BikePathsManager;
import com.norvovio.core.bp.BikePathsManagerBase;
import com.norvovio.core.bp.BikePathsManagerBase.BikePathListener;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.favorites.data.FavoriteGroupsManager;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.poi.ui.PoiDialog;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.StateFragment;
import com.norvovio.core.ui.view2.ExclusiveCheckListener;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.ViewUtils;
import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public class SettingsFragment extends StateFragment<HomeActivity<StationListItem>, StationListItem>
		implements
			View.OnClickListener,
			CompoundButton.OnCheckedChangeListener,
			RadioGroup.OnCheckedChangeListener,
			BikePathListener, OnChangeListener {

	public static String TAG = "SettingsFragment";
	ExclusiveCheckListener mapTypeSelector;
	TextView mapTypeLabel;
	View normalWrap;
	RadioButton normalRadio;
	View hybridWrap;
	RadioButton hybridRadio;
	View satelliteWrap;
	RadioButton satelliteRadio;
	View terrainWrap;
	RadioButton terrainRadio;
	TextView mapLegendLabel;
	TextView displayOnMapLabel;
	View bikePathsWrap;
	View bikePathDivider;
	CheckBox bikePathsCheckBox;
	View bikePathsStateWrap;
	TextView bikePathsLabel;
	View loadingBikePathsProgress;

	protected CoreApplication application;
	BikePathsManagerBase bikePathManager;
	CityProvider cityManager;
	FavoriteGroupsManager favoriteGroupsManager;
	View keyDispenserWrap;
	CheckBox keyDispenserCheckBox;
	View keyDispenserDivider;

	TextView poiTitleView;
	ProgressBar poiProgress;
	View poisDivider;
	View poisWrap;
	CheckBox poisCheckBox;
	PoiManager poiManager;
	String currentCityId;


	/**
	 * Read from resources in onCreate; when false, the matching checkbox and POI views are never
	 * bound and stay null.
	 */
	boolean showKeyDispensers;
	boolean showPois;
	/**
	 * True only after updatePois saw exactly one POI type; it then decides whether the POI row
	 * toggles a checkbox or opens PoiDialog.
	 */
	boolean hasSinglePoi;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Resources res = getResources();
		showKeyDispensers = res.getBoolean(R.bool.display_bike_key_dispensers);
		showPois = res.getBoolean(R.bool.display_pois);
		// init() must run after the flags are read, because it creates poiManager only when
		// showPois is true.
		init();
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final View v = inflater.inflate(R.layout.settings_fragment, null);
		bindViews(v);
		return v;
	}

	/**
	 * Fetches the shared managers and remembers the current city id, which later keys the bike
	 * path preference.
	 */
	protected void init() {
		application = CoreUtils.getCoreApplication(this);
		cityManager = application.getCityRepository();
		currentCityId = cityManager.getCurrentCityId();
		favoriteGroupsManager = application.getFavoriteGroupsManager();
		bikePathManager = BikePathsManager.getInstance(getActivity());
		if(showPois){
			poiManager = application.getHistoryManager();
			poiManager.refresh();
		}
	}

	/**
	 * Looks up the views and attaches this fragment as click or check listener; the POI and key
	 * dispenser controls are looked up only when their flag is set.
	 */
	protected void bindViews(View v) {
		final Resources res = DialogStyles.defaultStyle.getResources(this.getContext());

		mapTypeLabel = (TextView) v.findViewById(R.id.settings_map_type_lbl);
		mapTypeLabel.setTextColor(res.getColor(R.color.section_header_text_dark));
		normalWrap = v.findViewById(R.id.normal_wrap);
		normalWrap.setOnClickListener(this);
		normalRadio = (RadioButton) v.findViewById(R.id.normal_rdb);
		normalRadio.setOnCheckedChangeListener(this);
		hybridWrap = v.findViewById(R.id.hybrid_wrap);
		hybridWrap.setOnClickListener(this);
		hybridRadio = (RadioButton) v.findViewById(R.id.hybrid_rdb);
		hybridRadio.setOnCheckedChangeListener(this);
		satelliteWrap = v.findViewById(R.id.satellite_wrap);
		satelliteWrap.setOnClickListener(this);
		satelliteRadio = (RadioButton) v.findViewById(R.id.satellite_rdb);
		satelliteRadio.setOnCheckedChangeListener(this);
		terrainWrap = v.findViewById(R.id.terrain_wrap);
		terrainWrap.setOnClickListener(this);
		terrainRadio = (RadioButton) v.findViewById(R.id.terrain_rdb);
		terrainRadio.setOnCheckedChangeListener(this);
		mapLegendLabel = (TextView) v.findViewById(R.id.map_legend_lbl);
		mapLegendLabel.setOnClickListener(this);


		displayOnMapLabel = (TextView) v.findViewById(R.id.settings_display_on_map_lbl);
		displayOnMapLabel.setTextColor(res.getColor(R.color.section_header_text_dark));
		// The "display on map" header shows if at least one of the three layers can appear for
		// this build or city.
		ViewUtils.setVisible(displayOnMapLabel, showPois || showKeyDispensers
                || cityManager.getCurrentCity().hasBikePaths());

		bikePathsWrap = v.findViewById(R.id.display_bikepaths_wrap);
		bikePathDivider = v.findViewById(R.id.display_bike_path_divider);
		bikePathsWrap.setOnClickListener(this);

		bikePathsStateWrap = v.findViewById(R.id.bikepaths_state_wrap);
		bikePathsStateWrap.setOnClickListener(this);

		bikePathsLabel = (TextView) v.findViewById(R.id.display_bikepaths_lbl);
		loadingBikePathsProgress = v.findViewById(R.id.loading_bikepaths_prg);

		bikePathsCheckBox = (CheckBox) v.findViewById(R.id.display_bikepaths_chk);
		bikePathsCheckBox.setOnCheckedChangeListener(this);

		poisWrap = v.findViewById(R.id.display_pois_wrap);
		poisDivider = v.findViewById(R.id.display_pois_divider);
		if(showPois){
			poisWrap.setOnClickListener(this);
			poisCheckBox = (CheckBox) v.findViewById(R.id.display_pois_chk);
			poiProgress = (ProgressBar) v.findViewById(R.id.poi_progress);
			poiTitleView = (TextView) v.findViewById(R.id.poi_title);
		}

		keyDispenserWrap = v.findViewById(R.id.display_bike_key_dispenser_wrap);
		keyDispenserDivider = v.findViewById(R.id.display_bike_key_dispenser_divider);
		if (showKeyDispensers) {
			keyDispenserWrap.setOnClickListener(this);
			keyDispenserCheckBox = (CheckBox) v.findViewById(R.id.display_bike_key_dispenser_chk);
		}

	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupControls();
	}

	/**
	 * Restores saved selections once the view exists: the stored map type checks its radio, and an
	 * unknown stored type leaves none checked.
	 */
	private void setupControls() {
		mapTypeSelector = new ExclusiveCheckListener(this, normalRadio, satelliteRadio, hybridRadio, terrainRadio);
		RadioButton selected = mapTypeToRadio(PrefsStore.getMapType());
		if (selected != null) {
			selected.setChecked(true);
		}
		ViewUtils.setVisible(keyDispenserWrap, showKeyDispensers);
		ViewUtils.setVisible(keyDispenserDivider, showKeyDispensers);
		ViewUtils.setVisible(poisDivider, showPois);
		if (showKeyDispensers) {
			// The checkbox is set before its listener is attached, so restoring the saved value
			// does not write it back to PrefsStore.
			keyDispenserCheckBox.setChecked(PrefsStore.isMapShowBikeKeyDispenser());
			keyDispenserCheckBox.setOnCheckedChangeListener(this);
		}
		if(showPois){
			updatePois();
		}
	}

	@Override @SuppressWarnings("deprecation")
	protected void prepareOptionsMenu(Menu menu) {
		((HomeActivity) mActivity).setHomeAsUp(true);
		((HomeActivity) mActivity).setTitle(R.string.PREFERENCES_MAP_VIEW_TITLE);
		MenuItem searchItem = ((HomeActivity) mActivity).getSearchMenuItem();
		if (searchItem != null) {
			searchItem.setVisible(false);
		}
	}

	@Override public void onStart() {
		super.onStart();
		((HomeActivity) mActivity).setActionBarVisible(false);
	}

	/**
	 * Passes the counts saved in onPause when re-registering POI listeners.
	 */
	@Override public void onResume() {
		super.onResume();
		if(showPois){
			poiManager.refresh();
			poiManager.addPoiListener(this, mState.poiCount);
			poiManager.addTypeListener(this, mState.typeCount);
		}
		// The listener is detached while the checkbox is set from the stored preference, so the
		// sync does not fire setBpEnabled or start a load.
		bikePathsCheckBox.setOnCheckedChangeListener(null);
		bikePathsCheckBox.setChecked(PrefsStore.isBpEnabled(currentCityId));
		bikePathsCheckBox.setOnCheckedChangeListener(this);
		if (!cityManager.getCurrentCity().hasBikePaths()) {
			ViewUtils.setVisible(bikePathsWrap, false);
			ViewUtils.setVisible(bikePathDivider, false);
		} else {
			// If the manager reports bike paths for the city but has not loaded them, the row
			// shows a spinner until a callback calls refreshBikePathState; otherwise the state is
			// drawn at once.
			if (bikePathManager.isCityWithBikePaths() && !bikePathManager.isLoaded()) {
				showBikePathsLoading();
				bikePathManager.addListenerAndRefresh(this);
			} else {
				bikePathManager.addListener(this);
				refreshBikePathState();
			}
		}
	}

	@Override public void onPause() {
		super.onPause();
		if(showPois){
			mState.typeCount = poiManager.getTypeCount();
			mState.poiCount = poiManager.getPoiCount();
			// Passing null listeners with a count of 0 replaces the ones registered in onResume.
			poiManager.addTypeListener(null, 0);
			poiManager.addPoiListener(null, 0);
		}
		bikePathsCheckBox.setOnCheckedChangeListener(null);
		bikePathManager.removeListener(this);
	}

	/**
	 * An id that matches none of the four radios maps to -1, which is what gets stored then.
	 */
	@Override public void onCheckedChanged(RadioGroup group, int checkedId) {
		PrefsStore.setMapType(radioIdToMapType(checkedId));
	}

	/**
	 * The radio buttons also call this overload, but they match none of the branches, so it does
	 * nothing for them.
	 */
	@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView == bikePathsCheckBox) {
			PrefsStore.setBpEnabled(currentCityId, isChecked);
			if (isChecked) {
				// Checking the box shows the loading state and asks the manager to refresh if
				// needed; unchecking tells the manager paths are unavailable.
				showBikePathsLoading();
				bikePathManager.refreshIfNeeded();
			} else {
				bikePathManager.notifyUnavailable();
			}
		} else if (buttonView == keyDispenserCheckBox) {
			PrefsStore.setMapShowBikeKeyDispenser(isChecked);
		} else if(buttonView == poisCheckBox && hasSinglePoi){
			List<PoiType> poiList = poiManager.getPois();
			if(poiList.size() == 1){
				PoiType poi = poiList.get(0);
				poiManager.setTypeSelected(poi.getTypeId(), isChecked);
			}
		}
	}

	/**
	 * The row containers forward to performClick on their control, so a tap on a row goes through
	 * the same check listeners as a tap on the control itself.
	 */
	@Override public void onClick(View v) {
		if (v == mapLegendLabel) {
			openMapLegend();
		} else if (v == bikePathsWrap) {
			toggleBikePaths();
		} else if (v == keyDispenserWrap) {
			toggleKeyDispenser();
		} else if(v == poisWrap) {
			togglePois();
		} else {
			handleRadioWrapClick(v);
		}
	}

	void handleRadioWrapClick(View v){
		if (v == normalWrap) {
			normalRadio.performClick();
		} else if (v == hybridWrap) {
			hybridRadio.performClick();
		} else if (v == satelliteWrap) {
			satelliteRadio.performClick();
		} else if (v == terrainWrap) {
			terrainRadio.performClick();
		}
	}

	void openMapLegend(){
		((HomeActivity) getBaseActivity()).displayRouteFragment();
	}

	void toggleBikePaths(){
		bikePathsCheckBox.performClick();
	}

	void toggleKeyDispenser(){
		keyDispenserCheckBox.performClick();
	}

	/**
	 * With a single POI type the row toggles its checkbox; with several it opens PoiDialog to
	 * choose among them.
	 */
	void togglePois(){
		if(hasSinglePoi) {
			poisCheckBox.performClick();
		} else {
			PoiDialog.showDialog(getFragmentManager());
		}
	}

	/**
	 * Load success, unavailability and failure all redraw the row in the same way, from the
	 * manager's current state.
	 */
	@Override public void onLegendLoaded(BikePathLegend legend) {
		refreshBikePathState();
	}


	@Override public void onBikePathsUnavailable() {
		refreshBikePathState();
	}

	@Override public void onLoadFailed() {
		refreshBikePathState();
	}

	/**
	 * When the manager reports neither a city with bike paths nor loaded data, it shows "not
	 * available" and hides the checkbox with its listener removed; otherwise it syncs the checkbox
	 * to the stored preference without firing it and shows it.
	 */
	private void refreshBikePathState() {
		if (!bikePathManager.isCityWithBikePaths() && !bikePathManager.isLoaded()) {
			bikePathsLabel.setText(R.string.not_available);
			ViewUtils.setVisible(bikePathsLabel, true);
			ViewUtils.setVisible(loadingBikePathsProgress, false);
			bikePathsCheckBox.setOnCheckedChangeListener(null);
			ViewUtils.setVisible(bikePathsCheckBox, false);
		} else {
			bikePathsCheckBox.setOnCheckedChangeListener(null);
			bikePathsCheckBox.setChecked(PrefsStore.isBpEnabled(currentCityId));
			bikePathsCheckBox.setOnCheckedChangeListener(this);
			ViewUtils.setVisible(bikePathsLabel, false);
			ViewUtils.setVisible(loadingBikePathsProgress, false);
			ViewUtils.setVisible(bikePathsCheckBox, true);
		}
	}

	/**
	 * Hides the checkbox and removes its listener, so no toggle is recorded while loading; only
	 * refreshBikePathState or onResume reattach it.
	 */
	private void showBikePathsLoading() {
		bikePathsLabel.setText(R.string.msg_loading);
		ViewUtils.setVisible(bikePathsLabel, true);
		ViewUtils.setVisible(loadingBikePathsProgress, true);
		bikePathsCheckBox.setOnCheckedChangeListener(null);
		ViewUtils.setVisible(bikePathsCheckBox, false);
	}

	/**
	 * Maps a radio id to a GoogleMap map type constant, for example R.id.hybrid_rdb gives
	 * MAP_TYPE_HYBRID.
	 */
	private int radioIdToMapType(int checkId) {
		int retval = -1;
		if (checkId == R.id.normal_rdb) {
			retval = GoogleMap.MAP_TYPE_NORMAL;
		} else if (checkId == R.id.hybrid_rdb) {
			retval = GoogleMap.MAP_TYPE_HYBRID;
		} else if (checkId == R.id.satellite_rdb) {
			retval = GoogleMap.MAP_TYPE_SATELLITE;
		} else if (checkId == R.id.terrain_rdb) {
			retval = GoogleMap.MAP_TYPE_TERRAIN;
		}
		return retval;
	}

	/**
	 * Does the reverse of radioIdToMapType and returns null for any type outside the four handled.
	 */
	private RadioButton mapTypeToRadio(int type) {
		return (type == GoogleMap.MAP_TYPE_NORMAL ? normalRadio
				: type == GoogleMap.MAP_TYPE_HYBRID ? hybridRadio
				: type == GoogleMap.MAP_TYPE_SATELLITE ? satelliteRadio
				: type == GoogleMap.MAP_TYPE_TERRAIN ? terrainRadio : null);
	}

	/**
	 * Redraws the POI row from the manager's list, which counts as empty when null: 0 types hides
	 * the row, 1 type shows its localized title with a checkbox, or a spinner while it is
	 * fetching, and 2 or more show a generic title with no checkbox.
	 */
	private void updatePois(){
		boolean visible = false;
		List<PoiType> poiList = poiManager.getPois();
		int cnt = CoreUtils.nullToEmptyList(poiList).size();
		if(cnt == 0){
			visible = false;
		} else if(cnt == 1){
			PoiType poi = poiList.get(0);
			hasSinglePoi = true;
			visible = true;
			poiTitleView.setText(PoiManager.getLocalizedTitle(poi, getContext()));
			boolean isFetching =  poiManager.isPoiFetching(poi.getTypeId());
			if(!isFetching){
				// The checkbox reflects whether the manager supports the type; while a fetch is
				// running it is neither updated nor given a listener.
				poisCheckBox.setChecked(poiManager.isTypeSupported(poi.getTypeId()));
				poisCheckBox.setOnCheckedChangeListener(this);
			}
			poisCheckBox.setVisibility(isFetching ? View.GONE : View.VISIBLE);
			poiProgress.setVisibility(isFetching ? View.VISIBLE : View.GONE);
		} else if(cnt > 1){
			visible = true;
			hasSinglePoi = false;
			poisCheckBox.setVisibility(View.GONE);
			poiTitleView.setText(R.string.pois_title);
		}
		ViewUtils.setVisible(poisWrap, visible);

	}

	@Override
	public void onChange(Object value) {
		// The value is cast to PoiManager, so a change value of any other type throws
		// ClassCastException.
		final PoiManager pmgr = (PoiManager) value;
		onPoisChanged(pmgr);
	}


	/**
	 * Ignores its argument and redraws from the poiManager field.
	 */
	public void onPoisChanged(PoiManager changedManager){
		updatePois();
	}
}
