/*
 * Opens the search screen's "more recent searches" and "more favourite places" lists and checks
 * deletion against the stores behind them in three ways: a swipe with the row's own undo, a
 * long-press selection deleted from the action mode with the snackbar's undo, and a tap that
 * reruns the search or shows the place on the map. The helpers read rows by adapter position, fire
 * the swipe callback directly, and list a store's contents as strings so that one assertion checks
 * a whole order. Each step settles the Host so posted work and new fragments land before the next
 * check.
 */
package com.norvovio.android.spotcycle;

import static com.norvovio.android.spotcycle.SearchScreens.awaitRow;
import static com.norvovio.android.spotcycle.SearchScreens.address;
import static com.norvovio.android.spotcycle.SearchScreens.current;
import static com.norvovio.android.spotcycle.SearchScreens.rowOf;
import static com.norvovio.android.spotcycle.SearchScreens.search;
import static com.norvovio.android.spotcycle.SearchScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.R;
import com.norvovio.core.data.WLAddress;
import com.norvovio.core.favoriteplaces.FavoritePlace;
import com.norvovio.core.favoriteplaces.FavoritePlaceManager;
import com.norvovio.core.stations.ui.HomeActivity;
import com.norvovio.core.stations.ui.MapUiState;
import com.norvovio.core.stations.ui.StationMapFragment;
import com.norvovio.core.unifiedsearch.data.RecentSearch;
import com.norvovio.core.unifiedsearch.data.RecentSearchStorage;
import com.norvovio.core.unifiedsearch.ui.FavoritePlacesSearchFragment;
import com.norvovio.core.unifiedsearch.ui.RecentSearchesSearchFragment;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchAdapter;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchAdapter.ItemType;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment;
import com.norvovio.core.util.PointOfInterest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** The "more recent searches" and "more favourite places" lists: open, tap, swipe and multi-select delete, undo. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderService.class)
public class SavedSearchListsTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        // Stops the Host's local server after each test, even a failed one, so the next can use
        // Host.PORT.
        host.stop();
    }

    private static RecyclerView list(Fragment fragment) {
        // The fragment's view must exist by now; before it is created getView gives null.
        return (RecyclerView) fragment.getView().findViewById(R.id.recycler_view);
    }

    private static View row(RecyclerView list, int position) {
        // Only laid-out rows have a view holder; for a position off screen this gives null and the
        // call throws.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the item touch helper does once a row has been flung sideways. */
    private void swipe(RecyclerView list, int position) throws Exception {
        // Keeps the last ItemTouchHelper among the decorations; with none, helper stays null and
        // reading mCallback from it throws.
        ItemTouchHelper helper = null;
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) list.getItemDecorationAt(i);
            }
        }
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        host.settle(100);
    }

    /** Taps the undo action of the snackbar the list shows. */
    private void undoSnackbar(HomeActivity<?> home) {
        // Searches the whole decor view, so it takes the first snackbar action found anywhere in
        // the window.
        View action = home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        action.performClick();
        host.settle(100);
    }

    private static List<String> texts(RecentSearchStorage storage) {
        List<String> texts = new ArrayList<>();
        for (RecentSearch search : storage.getAllSearches()) {
            // mCriteria is the searched text; the list keeps the storage's order.
            texts.add(search.mCriteria);
        }
        return texts;
    }

    private static List<String> names(FavoritePlaceManager places) {
        List<String> names = new ArrayList<>();
        for (FavoritePlace place : places.getAllPlaces()) {
            names.add(place.getName());
        }
        return names;
    }

    @Test
    public void recentSearchesRerunAndDeleteWithUndo() throws Exception {
        HomeActivity<?> home = SearchScreens.home(host);
        RecentSearchStorage recent = ((CoreApplication) home.getApplication()).getRecentSearchStorage();
        UnifiedSearchFragment search = search(host, home, null);
        // The times 1000 to 4000 make Commune the newest and Berri the oldest; the assertions
        // below expect newest first.
        recent.addSearchAt("Berri", 1000);
        recent.addSearchAt("Peel", 2000);
        recent.addSearchAt("Victoria", 3000);
        recent.addSearchAt("Commune", 4000);
        host.settle(100);

        // no query: the three newest, then "more recent searches"
        int more = rowOf(search, ItemType.MORE_RECENT_SEARCHES);
        // The row three above the "more" row is a recent search, the first of the three newest.
        assertEquals(ItemType.RECENT_SEARCH, ((UnifiedSearchAdapter) search.getListAdapter()).getItemKind(more - 3));
        tap(search, more);
        host.settle(300);
        Fragment fragment = current(home);
        assertTrue(String.valueOf(fragment), fragment instanceof RecentSearchesSearchFragment);
        RecyclerView list = list(fragment);
        // The full list shows all four, not just the three shown in search.
        assertEquals(4, list.getAdapter().getItemCount());

        // swipe deletes, the row's undo puts it back
        swipe(list, 0);
        // Swiping row 0 takes Commune out of storage at once; the row stays with its undo label,
        // which is tapped next.
        assertEquals("[Victoria, Peel, Berri]", texts(recent).toString());
        row(list, 0).findViewById(R.id.delete_undo_lbl).performClick();
        host.settle(100);
        assertEquals("[Commune, Victoria, Peel, Berri]", texts(recent).toString());

        // long-press two rows, delete them from the action mode, undo from the snackbar
        row(list, 1).performLongClick();
        // Rows 1 and 2 are Victoria and Peel; both stay marked until the action mode's delete.
        row(list, 2).performLongClick();
        host.settle(100);
        home.findViewById(R.id.action_mode_delete).performClick();
        host.settle(100);
        assertEquals("[Commune, Berri]", texts(recent).toString());
        // The list drops both rows, not only the storage.
        assertEquals(2, list.getAdapter().getItemCount());
        undoSnackbar(home);
        assertEquals("[Commune, Victoria, Peel, Berri]", texts(recent).toString());

        // a tap runs the search again
        row(list, 2).performClick();
        search = awaitRow(host, home, ItemType.STATION);
        assertEquals("Peel", home.getSearchView().getQuery().toString());
        // Rerunning moves Peel to the front of the recent searches.
        assertEquals("Peel", texts(recent).get(0));
        assertEquals("Peel / Sainte-Catherine",
                ((PointOfInterest) search.getListAdapter().getItem(rowOf(search, ItemType.STATION))).getName());
    }

    @Test
    public void favouritePlacesShowOnTheMapAndDeleteWithUndo() throws Exception {
        HomeActivity<?> home = SearchScreens.home(host);
        FavoritePlaceManager places = ((CoreApplication) home.getApplication()).getFavoritePlacesConfig();
        UnifiedSearchFragment search = search(host, home, null);
        String[] lines = {"1 Rue Saint-Paul", "2 Rue Notre-Dame", "3 Rue Sherbrooke", "4 Rue Peel"};
        for (int i = 0; i < lines.length; i++) {
            // Each place gets its own latitude: i / 1000.0 gives 45.500, 45.501, 45.502 and
            // 45.503, all at one longitude.
            places.addPlace(new WLAddress(address(lines[i], 45.50 + i / 1000.0, -73.56)));
            Thread.sleep(5);
        }
        host.settle(100);
        // The manager's own order is the reference the later checks index into, so the test does
        // not fix which place comes first.
        List<String> all = names(places);
        assertEquals(all.toString(), 4, all.size());

        tap(search, rowOf(search, ItemType.MORE_FAVORITE_PLACES));
        host.settle(300);
        Fragment fragment = current(home);
        assertTrue(String.valueOf(fragment), fragment instanceof FavoritePlacesSearchFragment);
        RecyclerView list = list(fragment);
        assertEquals(4, list.getAdapter().getItemCount());

        swipe(list, 0);
        // Row 0 holds all.get(0), and the swipe removes it from the manager.
        assertEquals(all.subList(1, 4), names(places));
        row(list, 0).findViewById(R.id.delete_undo_lbl).performClick();
        host.settle(100);
        assertEquals(all, names(places));

        row(list, 1).performLongClick();
        row(list, 3).performLongClick();
        home.findViewById(R.id.action_mode_delete).performClick();
        host.settle(100);
        // Marking rows 1 and 3 and deleting them leaves the first and third places.
        assertEquals("[" + all.get(0) + ", " + all.get(2) + "]", names(places).toString());
        undoSnackbar(home);
        assertEquals(all, names(places));

        // swiping a second row removes the first swiped one; the long-press mark moves down with its row
        swipe(list, 0);
        row(list, 3).performLongClick();
        // Swiping row 1 makes the first swipe's removal final; the delete then also takes the
        // place marked at row 3, leaving only the third place.
        swipe(list, 1);
        home.findViewById(R.id.action_mode_delete).performClick();
        host.settle(100);
        assertEquals("[" + all.get(2) + "]", names(places).toString());
        assertEquals(1, list.getAdapter().getItemCount());
        undoSnackbar(home);
        // The snackbar's undo brings back the second and fourth places but not the first, whose
        // removal the second swipe made final.
        assertEquals(all.subList(1, 4), names(places));

        // a tap shows the place on the map
        FavoritePlace chosen = places.getAllPlaces().get(2);
        row(list, 2).performClick();
        host.settle(500);
        assertTrue(String.valueOf(current(home)), current(home) instanceof StationMapFragment);
        // The map's UI state must hold the tapped favourite place itself as its selected interest.
        PointOfInterest selected = MapUiState.getInstance(home).getSelectedInterest();
        assertTrue(String.valueOf(selected), selected instanceof FavoritePlace);
        assertEquals(chosen.getId(), ((FavoritePlace) selected).getId());
    }
}
