/*
 * Builds the side menu with city, rental timer, support and about entries, and routes taps to the
 * matching screen. It keeps the city entry's title current by listening to the city provider.
 * onCreate must run before onResume, because the watcher it creates is attached in onResume and
 * detached in onPause. While attached, each provider change calls onChange, which rebuilds the
 * whole item list through loadMenuItems.
 */
package com.norvovio.android.spotcycle.menu;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.ui.SelectCityActivity;
import com.norvovio.android.spotcycle.preferences.about.AboutSectionActivity;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.CityWatcher;
import com.norvovio.core.menu.MenuFragment;
import com.norvovio.core.menu.model.MenuItem2;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity;
import com.norvovio.core.ui.DialogStyles;
import com.norvovio.core.util.OnChangeListener;

import java.util.ArrayList;
import java.util.List;

public class SpotMenuFragment extends MenuFragment implements OnChangeListener {
    private CityProvider citiesManager;
    private CityWatcher cityObserver;

    /**
     * Each constant's name is used as a menu item's action key, so renaming a constant changes the
     * keys that onListItemClick parses.
     */
    private enum MenuItemType {
        SUPPORT,
        CITY,
        ABOUT,
        RENTAL_TIMER
    }

    @Override
    public void onChange(Object notifier) {
        // The cast assumes the watcher only ever notifies with a CityProvider; any other notifier
        // type would throw ClassCastException.
        onCityDataChanged((CityProvider) notifier);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        citiesManager = SpotApplication.getInstance(getContext()).getCitiesManager();
        cityObserver = new CityWatcher(citiesManager);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Resources resources = DialogStyles.defaultStyle.getResources(getContext());
        View menuLayout = view.findViewById(R.id.menu_layout);
        menuLayout.setBackgroundColor(resources.getColor(R.color.drawer_body_background));

        //the powered-by image
        ImageView image = (ImageView) view.findViewById(R.id.menu_powered_by);
        image.setImageDrawable(resources.getDrawable(R.drawable.powered_by));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment listens only while resumed, so city changes that happen while it is paused
        // do not reload the menu until a later change arrives.
        cityObserver.setProviderListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        cityObserver.setProviderListener(null);
    }

    @Override
    protected void loadMenuItems() {
        final String notAvailable = getString(R.string.not_available);
        final String currentCityTitle;

        // Any missing link in the chain (manager, current city or its header) shows the "not
        // available" text instead of a city name.
        if (citiesManager == null || citiesManager.getCurrentCity() == null || citiesManager.getCurrentCity()
                .getHeader() == null) {
            currentCityTitle = notAvailable;
        } else {
            currentCityTitle = citiesManager.getCurrentCity().getHeader().getName();
        }

        // Each item's key is a MenuItemType name, and onListItemClick turns it back with valueOf.
        // The support item's key must also match a constant, or the click throws
        // IllegalArgumentException.
        List<MenuItem2> items = new ArrayList<>();

        // The items are added in the display order: city first, then rental timer, support and
        // about.
        items.add(MenuItem2.create(MenuItemType.CITY.name(), R.drawable.ic_location_city_black_24dp, currentCityTitle, R
                .string.MENU_ITEM_CITY));
        items.add(MenuItem2.create(MenuItemType.RENTAL_TIMER.name(), R.drawable.menu_item_timer, R.string
                .MENU_ITEM_RENTAL_TIMER));
        items.add(createSupportItem());
        items.add(MenuItem2.create(MenuItemType.ABOUT.name(), R.drawable.menu_item_terms_of_use, R.string.MENU_ITEM_ABOUT));

        menuAdapter.setItems(items);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the list header, which has no menu item behind it, so taps on it are
        // ignored.
        boolean isHeader = position == 0;

        if (!isHeader) {
            // Adapter indexes are one less than list positions because of the header. For example,
            // a tap at position 1 reads item 0, which is the city entry.
            int delta = position - 1;
            MenuItem2 item = menuAdapter.getItem(delta);
            MenuItemType type = MenuItemType.valueOf(item.action);

            switch (type) {
                case SUPPORT:
                    openSupport();
                    break;

                case CITY:
                    FragmentActivity currentActivity = getActivity();
                    // Asks the cities manager to check whether its data needs updating before the
                    // city picker opens.
                    SpotApplication.getInstance(currentActivity).getCitiesManager().checkIfCityDataNeedsUpdating();
                    SelectCityActivity.start(currentActivity);
                    break;

                case RENTAL_TIMER:
                    RentalTimerActivity.launch(getContext());
                    break;

                case ABOUT:
                    AboutSectionActivity.start(getActivity());
                    break;
            }
        }
    }

    /**
     * Rebuilds every item rather than only the city title, so the provider argument is not used.
     */
    public void onCityDataChanged(CityProvider provider) {
        loadMenuItems();
    }
}
