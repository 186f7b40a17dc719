/*
 * Builds the map legend screen. It shows sample station pins, one coloured row per bike path and
 * one icon row per point-of-interest type. Instances come from the injector subclass, which binds
 * the title views and the bike path manager and then calls initLegend once the view exists. While
 * resumed, and only if POIs are enabled, the fragment is registered as the PoiManager listener,
 * and each change notification rebuilds the POI rows.
 */
package com.norvovio.core.stations.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvovio.core.R;
import com.norvovio.core.bp.BikePathsManagerBase;
import com.norvovio.core.bp.model.BikePathItem;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.poi.PoiManager;
import com.norvovio.core.poi.cache.model.PoiType;
import com.norvovio.core.preferences.data.MapLegendPoiItem;
import com.norvovio.core.preferences.data.MapLegendRederableStation;
import com.norvovio.core.shared.PinMode;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationStatus;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.ui.StateFragment;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.OnChangeListener;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.widgets.MarkerStyle.PinOptions;

import java.util.LinkedList;
import java.util.List;

public class MapLegendFragment extends StateFragment<HomeActivity<StationListItem>, StationListItem> implements OnChangeListener {

	/**
	 * Bound by the injector subclass from the inflated layout; initLegend sets their colour.
	 */
	TextView directionStationsTitle;
	TextView bikeStationsTitle;
	TextView otherTitle;
	TextView poisTitle;
    /**
     * Assigned by the injector in onCreate, before any view work reads it.
     */
    BikePathsManagerBase bikePathManager;

	/**
	 * Type count captured in onResume and passed along with the listener registration.
	 */
	private int poiFilter;

	private PoiManager poiManager;

	/**
	 * Returns the injector subclass, because only it binds the views and the manager that
	 * initLegend needs; a plain instance would leave them null.
	 */
	public static MapLegendFragment newInstance() {
		return new MapLegendFragmentInjector();
	}

	public void onPoisChanged(PoiManager poiManager) {
		populatePois(getView());
	}

	@Override
	public void onChange(Object t) {
		// The argument must be a PoiManager; any other type throws ClassCastException at this
		// cast.
		onPoisChanged((PoiManager)t);
	}

	/**
	 * Called from the injector's onViewChanged during onViewCreated, which comes before onResume,
	 * so poiManager is set here before onResume uses it.
	 */
	void initLegend() {
		Context context = getContext();
		final Resources dr = DialogStyles.defaultStyle.getResources(context);
		final View view = getView();
        poiManager = PoiManager.getInstance(context);

		int textColor = dr.getColor(R.color.section_header_text_dark);

		bikeStationsTitle.setTextColor(textColor);
		directionStationsTitle.setTextColor(textColor);
		otherTitle.setTextColor(textColor);

        poisTitle.setTextColor(textColor);

		populatePinLegend(view); // Show information in legend in correct markers
		populateBikePathLegend(view);

		populatePois(view); // Show information in legend for the point of interests
	}

	@Override
	public void onPause() {
		super.onPause();

		// Checks the same resource flag as onResume, so pause only touches the manager when resume
		// registered with it. It saves the current type count in the fragment state and calls
		// addPoiListener with a null listener and the filter recorded at resume.
		if (getResources().getBoolean(R.bool.display_pois)) {
			mState.typeCount = poiManager.getTypeCount();
			poiManager.addPoiListener(null, poiFilter);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		mActivity.setActionBarVisible(false);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getResources().getBoolean(R.bool.display_pois)) {
			poiFilter = poiManager.getTypeCount();
			poiManager.addPoiListener(this, poiFilter);
			poiManager.refresh();
		}
	}

	@Override protected void prepareOptionsMenu(Menu menu) {
		// Turns the screen into a titled sub-page with an up arrow and hides the search action.
		mActivity.setHomeAsUp(true);
		mActivity.setTitle(R.string.settings_map_legend);
		MenuItem searchMenuItem = mActivity.getSearchMenuItem();
		if (searchMenuItem != null) {
			searchMenuItem.setVisible(false);
		}
	}

    /**
     * Rebuilds the POI section from the manager's current list; it runs once from initLegend and
     * again on each change notification.
     */
    private void populatePois(View root) {
    	List<PoiType> pois = poiManager.getPois();

        Resources res = getResources();

        boolean displayPois = res.getBoolean(R.bool.display_pois);

        if (displayPois && pois.size() > 0) {
        	poisTitle.setVisibility(View.VISIBLE);
        	ViewGroup wrap = (ViewGroup)root.findViewById(R.id.pois_wrap);
            // Clearing first stops repeated calls from stacking duplicate rows.
            wrap.removeAllViews();

        	List<MapLegendPoiItem> list = new LinkedList<MapLegendPoiItem>();

            for (PoiType poi : pois) {
            	String title = PoiManager.getLocalizedTitle(poi, getContext());
                Bitmap bitmap = poiManager.getTypeIcon(poi.getTypeId());
                // Types whose icon is not yet available are left out of the legend.
                if (bitmap != null) {
                	list.add(new MapLegendPoiItem(title, bitmap));
                }
            }

            ViewUtils.populateList(wrap, R.layout.map_legend_poi_list_item, list);
        } else {
        	// Only the title is hidden, and INVISIBLE still reserves its space; rows already in
        	// the wrap are not cleared on this path.
        	poisTitle.setVisibility(View.INVISIBLE);
        }
    }

	/**
	 * Row order in the list is the display order. Example: with the dock legend enabled, a city
	 * with dock pins and key dispensers, and a decorations URL set, the rows are bike in service,
	 * dock in service, out of service, not installed, key dispenser, favourite and decorated.
	 */
	private void populatePinLegend(View root) {
		Resources res = getResources();
		boolean displayKeyDispenser = res.getBoolean(R.bool.display_bike_key_dispensers);
		boolean displayDock = res.getBoolean(R.bool.display_map_legend_dock_pin);
		boolean showDockPins = mApp.getCityRepository().getCurrentCity().hasDockPins();

        List<MapLegendRederableStation> list = new LinkedList<MapLegendRederableStation>();
        // The sample stations exist only to be drawn as pins and differ here only in status and
        // the two booleans.
        Station inService = new Station(0, "", "", StationStatus.IN_SERVICE, 0, false, false, 0d, 0D, 3, 7);
        // The label names the bike explicitly only when a dock row may follow it.
        list.add(new MapLegendRederableStation(inService, new PinOptions().setMode(PinMode.BIKE).setBikeAvailable(displayKeyDispenser), displayDock ? R.string.settings_map_legend_bike_in_service : R.string.settings_map_legend_in_service));
        // The dock row needs both the resource flag and the current city's dock pin support.
        if (displayDock && showDockPins) {
            list.add(new MapLegendRederableStation(inService, new PinOptions().setMode(PinMode.DOCK).setBikeAvailable(displayKeyDispenser), R.string.settings_map_legend_dock_in_service));
        }

        Station outOfService = new Station(0, "", "", StationStatus.OUT_OF_SERVICE, 0, true, true, 0d, 0D, 3, 7);
        list.add(new MapLegendRederableStation(outOfService, new PinOptions().setMode(PinMode.BIKE).setBikeAvailable(displayKeyDispenser), R.string.settings_map_legend_out_of_service));

        Station notInstalledStation = new Station(0, "", "", StationStatus.NOT_INSTALLED, 0, true, true, 0d, 0D, 3, 7);
        list.add(new MapLegendRederableStation(notInstalledStation, new PinOptions().setMode(PinMode.BIKE).setBikeAvailable(displayKeyDispenser), R.string.settings_map_legend_not_installed));


        if (displayKeyDispenser) {
            Station keyDispenser = new Station(0, "", "", StationStatus.IN_SERVICE, 0, true, true, 0d, 0D, 3, 7);
            list.add(new MapLegendRederableStation(keyDispenser, new PinOptions().setMode(PinMode.BIKE).setBikeAvailable(displayKeyDispenser), R.string.settings_map_legend_with_key_dispenser));
        }

        // Reuses the in-service sample; setSelectable(true) draws it as the favourite pin.
        list.add(new MapLegendRederableStation(inService, new PinOptions().setMode(PinMode.BIKE).setBikeAvailable(displayKeyDispenser).setSelectable(true), R.string.settings_map_legend_fav_station));

        // Display extra pin info if scheme_station_decorations_url is not empty
        String schemeStationDecorationUrl = CoreUtils.nullIfEmpty(res.getString(R.string.scheme_station_decorations_url));
        if (schemeStationDecorationUrl != null) {
            // Draws the clustered pin style, labelled as a decorated station.
            list.add(new MapLegendRederableStation(inService, new PinOptions().setMode(PinMode.BIKE).setBikeAvailable(displayKeyDispenser).setClustered(true), R.string.settings_map_legend_decorated));
        }

        ViewUtils.populateList((ViewGroup)root.findViewById(R.id.pin_legend_wrap), R.layout.map_legend_renderable_station_list_item, list);
	}

	/**
	 * Rows are appended without clearing the container, which is safe because initLegend calls
	 * this once per created view.
	 */
	private void populateBikePathLegend(View root) {
		final LinearLayout bikePathLegendView = (LinearLayout) root.findViewById(R.id.bike_paths_legend_layout);
        final String cityId = CoreUtils.getCityIdFromFragment(this);
        // Bike paths are listed only when they are enabled for the city and the city has
        // paths; otherwise the views keep their layout visibility.
        final boolean showBikePaths = PrefsStore.isBpEnabled(cityId) && bikePathManager.isCityWithBikePaths();

		if (showBikePaths) {
			final View bikePathsTitle = root.findViewById(R.id.bike_paths_title);
			final BikePathLegend bikePathLegend = bikePathManager.getLegend();

			// A city with bike paths but no legend hides both the title and the container.
			ViewUtils.setVisible(bikePathsTitle, bikePathLegend != null);
			ViewUtils.setVisible(bikePathLegendView, bikePathLegend != null);

			if (bikePathLegend != null) {
				for (BikePathItem item : bikePathLegend.getItems()) {
					final View view = LayoutInflater
							.from(getActivity())
							.inflate(R.layout.map_legend_dialog_bike_paths_legend_item,
									null);

					final TextView colorView = (TextView) view.findViewById(R.id.bike_path_color);
					final TextView nameView = (TextView) view.findViewById(R.id.bike_path_name);

                    // The item's id is used directly as the swatch colour.
                    colorView.setBackgroundDrawable(new ColorDrawable(item.id));
					nameView.setText(item.name);


					bikePathLegendView.addView(view);
				}
			}
		}
	}

}
