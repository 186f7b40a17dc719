/*
 * Drives the app under Robolectric through the steps every search test shares. home() launches
 * past the terms to the home map, and search() opens the toolbar search and types a query.
 * awaitRow() polls until a row of a given kind appears, rowOf() and tap() find and click a row,
 * and address() builds geocoder results. Each helper works on the HomeActivity that home()
 * returns, and current() reads whichever fragment sits in its container, so callers run home()
 * first and re-read current() after any step that may swap fragments.
 */
package com.norvovio.android.spotcycle;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.location.Address;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.norvovio.core.R;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchAdapter;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragmentInjected;
import com.norvovio.core.util.PrefsStore;

import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

/** Shared steps of the search tests: to the home map in Montreal, open search, find and tap rows. */
final class SearchScreens {
    /**
     * Private constructor, so only the static helpers are used.
     */
    private SearchScreens() {
    }

    /** Launches with the terms accepted and the device in Montreal, up to the home map. */
    static HomeActivity<?> home(Host host) throws Exception {
        // The order matters: the host is started, the location set and the terms accepted before
        // launch, so startup goes straight to the home map instead of stopping on the terms
        // dialog.
        host.start();
        Host.setLocation("45.5064,-73.5625");
        PrefsStore.acceptTermsOfUse(RuntimeEnvironment.getApplication());
        host.launch();
        Activity shown = host.settle(2500);
        assertTrue(String.valueOf(shown), shown instanceof HomeActivity);
        return (HomeActivity<?>) shown;
    }

    /**
     * Returns the fragment now in the container, or null when there is none; callers' instanceof
     * checks treat null as a mismatch.
     */
    static Fragment current(HomeActivity<?> home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps the toolbar's search action and types the query (none when null). */
    static UnifiedSearchFragment search(Host host, HomeActivity<?> home, String query) {
        // Clicking the search button inside the SearchView expands it, and that is what swaps the
        // search fragment into the container checked below.
        home.getSearchView().findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        host.settle(200);
        Fragment f = current(home);
        assertTrue(String.valueOf(f), f instanceof UnifiedSearchFragmentInjected);
        if (query != null) {
            // Passing false types without submitting, so results load as they would while typing;
            // the 800 ms settle gives them time to arrive.
            home.getSearchView().setQuery(query, false);
            host.settle(800);
        }
        return (UnifiedSearchFragment) f;
    }

    /** Runs the app until the search shown has a row of that kind (at most about 5 s). */
    static UnifiedSearchFragment awaitRow(Host host, HomeActivity<?> home, UnifiedSearchAdapter.ItemType kind) {
        // 50 passes of 100 ms give the 5 s limit; the fragment and its adapter are read again on
        // each pass because either may still be missing or may have been replaced.
        for (int i = 0; i < 50; i++) {
            host.settle(100);
            Fragment f = current(home);
            if (f instanceof UnifiedSearchFragment && ((UnifiedSearchFragment) f).getListAdapter() != null) {
                UnifiedSearchAdapter adapter = (UnifiedSearchAdapter) ((UnifiedSearchFragment) f).getListAdapter();
                for (int row = 0; row < adapter.getCount(); row++) {
                    if (adapter.getItemKind(row) == kind) {
                        return (UnifiedSearchFragment) f;
                    }
                }
            }
        }
        throw new AssertionError("no " + kind + " row");
    }

    /**
     * Returns the index of the first row of that kind, or fails the test when there is none; the
     * adapter must already be set.
     */
    static int rowOf(UnifiedSearchFragment search, UnifiedSearchAdapter.ItemType kind) {
        UnifiedSearchAdapter adapter = (UnifiedSearchAdapter) search.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemKind(i) == kind) {
                return i;
            }
        }
        throw new AssertionError("no " + kind + " row");
    }

    static Object tap(UnifiedSearchFragment search, int row) {
        ListView list = search.getListView();
        // The item is read before the click, because the click may take the app off the search
        // screen.
        Object item = list.getAdapter().getItem(row);
        // A fresh row view, built with no convert view, serves as the clicked child, and the row
        // index doubles as the item id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return item;
    }

    static Address address(String line, double lat, double lng) {
        Address a = new Address(Locale.CANADA);
        a.setAddressLine(0, line);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }
}
