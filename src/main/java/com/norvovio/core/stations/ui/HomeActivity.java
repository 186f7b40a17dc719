/*
 * Runs the main screen: a toolbar with a search action, a navigation drawer filled by a fragment
 * whose class the application hooks supply, and one content container whose fragment switches
 * between the stations map and the search screens. Content switches go through showFragment. When
 * the map is expanded, showFragment collapses it and hands the swap to a StartFragmentTask;
 * otherwise it calls replaceFragment at once, which records the mode, reuses a fragment found by
 * tag and closes the drawer. onCreateContentView must run before the menu, key and lifecycle
 * callbacks, because it assigns the views and shared state they use. The drawer's selected item is
 * carried across configuration changes in the retained state.
 */
package com.norvovio.core.stations.ui;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.PerfTimer;
import com.norvovio.core.stations.data.StationsManager;
import com.norvovio.core.ui.AbstractActivity;
import com.norvovio.core.ui.AlertDialogFragment2;
import com.norvovio.core.ui.Destroyable;
import com.norvovio.core.ui.SafeFragmentTask;
import com.norvovio.core.ui.layout.InterceptableLinearLayout;
import com.norvovio.core.ui.layout.InterceptableViewGroup;
import com.norvovio.core.unifiedsearch.data.UnifiedSearchResults;
import com.norvovio.core.unifiedsearch.search.SearchController;
import com.norvovio.core.unifiedsearch.search.UnifiedSearchController;
import com.norvovio.core.unifiedsearch.ui.FavoritePlacesSearchFragment_;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchBaseFragment;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragment;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchFragmentInjected;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchState;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchStateHolder;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.NetworkUtils;
import com.norvovio.core.util.PrefsStore;
import com.norvovio.core.util.UiHelper;
import com.norvovio.core.util.ViewUtils;
import com.norvovio.core.widgets.ShadowView;

public abstract class HomeActivity<S extends StationListItem>
		extends AbstractActivity<S>
		implements View.OnClickListener, Destroyable {
	/**
	 * Starts whichever activity class the application reports as its main one, which need not be
	 * this class. CLEAR_TOP finishes any activities above an existing instance in the task, so
	 * that instance comes to the front.
	 */
	public static void start(Context context) {
		CoreApplication coreApp = CoreUtils.getCoreApplication(context);
		Intent i = new Intent(context, coreApp.getMainActivityClass())
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	@Override
	public CoreApplication getCoreApplication() {
		return (CoreApplication)getApplication();
	}

	ShadowView shadowView;

	Toolbar toolbar;
	DrawerLayout drawerLayout;

	Toolbar actionModeToolbar;
	MenuItem searchMenuItem;
	SearchView searchView;

    View fragmentContainer;

	/**
	 * Set to false each time the content view is created and to true in onDestroy; isDestroyed
	 * reports this flag.
	 */
	private boolean destroyed;
	public ShadowView getShadowView() {
		return shadowView;
	}

	private void setMode(Mode mode) {
		this.mode = mode;
	}

	public Mode getMode() {
		return this.mode;
	}

	public Toolbar getToolbar() {
		return toolbar;
	}

	public MenuItem getSearchMenuItem() {
		return searchMenuItem;
	}

	public SearchView getSearchView() {
		return searchView;
	}

	private ActionBarDrawerToggle drawerToggle;

	View drawerView;
	private ItemPagerAdapter drawerFragment;
	private Mode mode;

	/**
	 * Shared objects fetched in onCreateContentView. The search state holds the query, direction
	 * and results, and the map UI state's isMapReady decides how a search click is handled.
	 */
	UnifiedSearchState searchController;
	SearchController searchHistory;
	MapUiState searchState;

	@Override
	public boolean isDestroyed() {
		return destroyed;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.home_activity_menu, menu);

		// Null until the menu is first created; onClick and the getters read these fields.
		searchMenuItem = menu.findItem(R.id.action_search);
		searchMenuItem.setIcon(ViewUtils.getTintedDrawable(this,
				R.drawable.ic_search_white_24dp,
				R.color.actionbar_text_color,
				PorterDuff.Mode.SRC_ATOP));

        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);

        searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        // Search-icon clicks are routed to this activity's onClick, which opens unified search
        // only while no search direction is set.
        searchView.setOnSearchClickListener(this);
        searchView.setMaxWidth((int) getResources().getDimension(R.dimen.search_action_view_max_width));
        searchView.setQueryHint(getString(R.string.SEARCH_VIEW_SEARCH_HINT));

		UiHelper.tintToolbar(this, toolbar);
		UiHelper.tintSearchView(this, searchView);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is invalidated, for example when the drawer opens or closes, so
		// the action-mode toolbar is hidden again until showActionMode shows it.
		ViewUtils.setToolbarVisible(actionModeToolbar, false);

		return true;
	}

	@Override
	protected void onCreateContentView() {
		// Reset here because the flag may still be true from a previous destroy.
		destroyed = false;

		searchState = MapUiStateSingleton.createInstance(this);
		searchController = UnifiedSearchStateHolder.getInstance(this);
		searchHistory = UnifiedSearchController.getInstance(this);

		setContentView(R.layout.home_activity);

		InterceptableLinearLayout root =
				(InterceptableLinearLayout) findViewById(
						R.id.home_activity_interceptable_layout);
		// The root reports itself locked, lets consumeTouch claim no touch, and leaves every
		// intercept decision to the activity's onInterceptTouchEvent.
		root.setOnInterceptTouchListener(new InterceptableViewGroup.OnInterceptTouchListener() {
			@Override
			public boolean isInterceptLocked() {
				return true;
			}

			@Override
			public boolean consumeTouch(MotionEvent ev) {
				return false;
			}

			@Override
			public boolean interceptTouch(MotionEvent ev) {
				return onInterceptTouchEvent(ev);
			}
		});

		shadowView =
				(ShadowView) findViewById(R.id.action_bar_toolbar_shadow_wrap);

		actionModeToolbar =
				(Toolbar) findViewById(R.id.action_bar_action_mode_toolbar);
		// Zero insets let the custom back and delete views use the toolbar's full width.
		actionModeToolbar.setContentInsetsRelative(0, 0);
		actionModeToolbar.setBackgroundColor(
				getResources().getColor(R.color.secondary_color));

		// Both buttons report to onClick, which forwards them only to a content fragment that
		// implements ActionModeListener.
		findViewById(R.id.action_mode_back).setOnClickListener(this);
		findViewById(R.id.action_mode_delete).setOnClickListener(this);

		fragmentContainer = findViewById(R.id.fragment_container);

		// initDrawer assigns toolbar, drawerLayout, drawerView and drawerToggle, which the menu,
		// key and lifecycle callbacks use later.
		initDrawer();
		initDrawerFragment();

		UiHelper.setupToolbar(this, false, false);
	}

	private void initDrawer() {
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		toolbar = (Toolbar) findViewById(R.id.action_bar_toolbar);

		drawerView = findViewById(R.id.drawer);
		drawerLayout.setDrawerShadow(
				R.drawable.drawer_shadow, GravityCompat.START);

		// The toggle only invalidates the menu when the drawer opens or closes, and hides the
		// keyboard on open. It listens to the drawer only between onResume and onPause, and its
		// state is synced in onPostCreate.
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				toolbar,
				R.string.drawer_open,
				R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View drawerView) {
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
				ViewUtils.hideSoftKeyboard(drawerView);
			}
		};
	}

	private void initDrawerFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();

		// After recreation the fragment manager brings back the drawer fragment, so a new one is
		// created only when none is attached.
		drawerFragment = (ItemPagerAdapter) fragmentManager.findFragmentById(R.id.drawer);

		if (drawerFragment == null) {
			try {
				FragmentTransaction transaction = fragmentManager.beginTransaction();

				try {
					// The hook class needs a public no-argument constructor; failing to create it
					// is rethrown unchecked and aborts setup.
					drawerFragment = (ItemPagerAdapter) getCoreApplication().getAppHooks().getDrawerFragmentClass().newInstance();
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}

				transaction.add(R.id.drawer, drawerFragment)
						.commit();
			} catch (IllegalStateException e) {
				CoreUtils.logIllegalState("HomeActivity", e);
			}
		}

		// Restores the selection that onRetainCustomNonConfigurationInstance saved.
		drawerFragment.setItem(mState.drawerItem);
	}

	@Override
	protected void onDisplayFragment() {
        // The map is committed without a back-stack entry, so it stays beneath every later content
        // screen.
        showFragment(Mode.MAP, StationsFragment.class,
				false, "MapFragment");
	}

	public void showUnifiedSearch() {
		UnifiedSearchFragment.SearchMode direction = searchController.getDirection();

		// Seeds the search state only when no search fragment is showing and the direction is
		// SEARCH. If the user's stored last criteria differ from the query and there are no
		// favorite results, the last criteria replace the query and the search is enabled. For
		// example, query "a" with last criteria "b" and no favorites gives "b"; with last criteria
		// "a" the query stays "a". With no user id, the key "SPOT_DEFAULT_USER" is used.
		if (getSearchFragment() == null && UnifiedSearchFragment.SearchMode.SEARCH == direction) {
			final String query = searchController.getQuery();
			final UnifiedSearchResults results =
					new UnifiedSearchResults(searchController.getFavoriteResults());
			final String userId = getCoreApplication().getFavoriteGroupsManager().getUserId();
			final String userKey = (userId == null) ? "SPOT_DEFAULT_USER" : userId;
			final String lastCriteria =
					PrefsStore.getLastSearchCriteria("", userKey);

			final boolean showingLastSearch =
					!lastCriteria.equals(query) && results.hasNoResults();
			final String newQuery = showingLastSearch ? lastCriteria : query;

			searchController.setPendingQuery(newQuery);
			searchController.setQuery(newQuery);
			searchController.setRecentResults(results);
			if (showingLastSearch) {
				searchController.setEnabled(true);
			}
		}

		// Search screens go on the back stack, so Back returns to the previous content.
		showFragment(Mode.SEARCH, UnifiedSearchFragmentInjected.class,
				true, "UnifiedSearchFragment");
	}

	public void showRecentSearches() {
		showFragment(Mode.SEARCH, UnifiedSearchBaseFragment.class,
				true, "RecentSearchesFragment");
	}

	public void showFavoritePlaces() {
		showFragment(Mode.SEARCH, FavoritePlacesSearchFragment_.class,
				true, "FavoritePlacesFragment");
	}

	/**
	 * An expanded map is collapsed first, and the swap is not done directly but handed to runTask
	 * with the same arguments.
	 */
	private void showFragment(Mode mode, Class<?> clazz, boolean addToBackStack, String tag) {
		StationMapFragment mapFragment = getMapFragment();

		if (mapFragment != null && mapFragment.isExpanded()) {
			mapFragment.collapse();

			this.runTask(
					new StartFragmentTask(
							this, mode, clazz, addToBackStack, tag));
		} else {
			replaceFragment(mode, clazz, addToBackStack, tag);
		}
	}

	/**
	 * The mode is recorded even when no swap happens.
	 */
	private void replaceFragment(Mode mode, Class<?> clazz, boolean addToBackStack, String tag) {
		this.setMode(mode);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();

		Fragment current = fragmentManager.findFragmentById(R.id.fragment_container);

		// Classes are compared exactly, so a subclass of clazz counts as different. A fragment
		// already known under the tag is reused; otherwise a new one is created by reflection.
		if (current == null || current.getClass() != clazz) {
			try {
				Fragment next = fragmentManager.findFragmentByTag(tag);

				if (next == null) {
					try {
						next = (Fragment) clazz.newInstance();
					} catch (InstantiationException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}

				transaction.replace(R.id.fragment_container, next, tag);

				if (addToBackStack) {
					transaction.addToBackStack(null);
				}

				// The commit is applied asynchronously. After the state is saved it throws
				// IllegalStateException, which is logged, and the swap is dropped.
				transaction.commit();
			} catch (IllegalStateException e) {
				CoreUtils.logIllegalState("HomeActivity", e);
			}
		}

		// Runs in every case, including when the requested class is already shown.
		closeDrawer();
	}

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// Sync the toggle state after onRestoreInstanceState has occurred.
		drawerToggle.syncState();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent e) {
		Logger.logInfo("getSupportFragmentManager().getBackStackEntryCount(): " + getSupportFragmentManager().getBackStackEntryCount());

		// Back closes an open drawer and consumes the key. The Menu key is always consumed, so it
		// has no effect. Any other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (drawerLayout.isDrawerOpen(drawerView)) {
				closeDrawerView(true);
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, e);
	}

	private void toggleDrawer() {
		if (drawerLayout.isDrawerOpen(drawerView)) {
			closeDrawer();
		} else {
			openDrawer();
		}
	}

	private void openDrawer() {
		drawerLayout.openDrawer(drawerView);
	}

	public void closeDrawer() {
		closeDrawerView(false);
	}

	// The animate flag is currently not used.
	private void closeDrawerView(boolean animate) {
		drawerLayout.closeDrawer(drawerView);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Saves the drawer selection into the retained state that initDrawerFragment reads on the
		// recreated activity.
		mState.drawerItem = drawerFragment.getItem();
		return mState;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Attached here and detached in onPause, so the toggle reacts only while the activity is
		// in the foreground.
		drawerLayout.addDrawerListener(drawerToggle);

		Logger.logWarning("HomeActivity", "onResume IN");
		PerfTimer.logReachedDefault("HomeActivity.onResume IN");

		checkRefreshPrompt();

		PerfTimer.logReachedDefault("HomeActivity.onResume OUT");
		Logger.logWarning("HomeActivity", "onResume OUT");
	}

	@Override
	protected void onPause() {
		super.onPause();

		drawerLayout.removeDrawerListener(drawerToggle);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		destroyed = true;

		// Releases the geo utility held by the application when this activity is destroyed.
		getCoreApplication().getGeoUtils().release();
	}

	@Override
	public void onBackStackChanged() {
		// Back on the map (from the settings): the menu button again, the map type chosen there
		// applied and the pins drawn again with the pin style and colours.
		StationMapFragment mapFragment = getMapFragment();
		if (mapFragment != null && mapFragment.getGoogleMap() != null) {
			// The menu icon comes back only when the map is showing its stations presenter.
			if (mapFragment.activePresenter == mapFragment.stationsPresenter) {
				setHomeAsUp(false);
				supportInvalidateOptionsMenu();
			}
			mapFragment.getGoogleMap().setMapType(PrefsStore.getMapType());
			mapFragment.directionsOverlay.refreshMarkers();
			// The settings and the POI chooser took the POI listener: the map takes it back.
			mapFragment.placesManager.addTypeListener(mapFragment.poiListener, -1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onNetworkAvailable() {
		super.onNetworkAvailable();

		// Network changes reach the drawer fragment only if it implements the listener interface.
		if (drawerFragment instanceof NetworkUtils.NetworkListener) {
			((NetworkUtils.NetworkListener)drawerFragment).onNetworkAvailable();
		}
	}

	@Override
	public void onNetworkUnavailable() {
		super.onNetworkUnavailable();

		if (drawerFragment instanceof NetworkUtils.NetworkListener) {
			((NetworkUtils.NetworkListener)drawerFragment).onNetworkUnavailable();
		}
	}

	@Override
	public void onClick(View view) {
		// Action-mode back and delete go to the content fragment only if it implements
		// ActionModeListener, and back also hides the action toolbar. Other clicks are handled
		// only while no search direction is set. A search click with the map not ready sets SEARCH
		// and opens unified search; with the map ready, it collapses the search view back to its
		// icon.
		Fragment f = findFragment();
		ActionModeListener listener =
				(f instanceof ActionModeListener) ? (ActionModeListener) f : null;

		if (view.getId() == R.id.action_mode_back && listener != null) {
			ViewUtils.setToolbarVisible(actionModeToolbar, false);

			listener.onActionModeBack();
		} else if (view.getId() == R.id.action_mode_delete && listener != null) {
			listener.onActionModeDelete();
		}
		else if (searchController.getDirection() == null) {
			if (view.getId() == R.id.action_search && !searchState.isMapReady()) {
				searchController.setDirection(UnifiedSearchFragment.SearchMode.SEARCH);

				this.showUnifiedSearch();
			} else if (view.getId() == R.id.action_search && searchState.isMapReady()) {
				this.searchView.setIconified(true);
			}
		}
	}

	@Override
	protected void onHomePressed() {
		// In menu mode the home button toggles the drawer; otherwise the superclass handles it as
		// up.
		if (isHomeAsMenu()) {
			toggleDrawer();
		} else {
			super.onHomePressed();
		}
	}

	public void showActionMode() {
		if (findFragment() instanceof ActionModeListener) {
			ViewUtils.setToolbarVisible(actionModeToolbar, true);
		}
	}

	public void setActionBarVisible(boolean visible) {
		// Visible gives a top margin of 0; hidden gives a margin of action_bar_height. For
		// example, with a height of 56 px, setActionBarVisible(false) sets the margin to 56.
		int topMarginRes = visible ? 0 : (int)getResources().getDimension(R.dimen.action_bar_height);

		ViewGroup.MarginLayoutParams params =
				(ViewGroup.MarginLayoutParams) fragmentContainer.getLayoutParams();

		params.topMargin = topMarginRes;
		fragmentContainer.setLayoutParams(params);
	}

	public void setHomeAsUp(boolean up) {
		// Turns the toggle's own indicator off, so the superclass's UP or MENU mode decides the
		// home icon.
		drawerToggle.setDrawerIndicatorEnabled(false);
		super.displayHomeAsUp(up ? HomeButtonMode.UP : HomeButtonMode.MENU);
	}

	public void displayDefaultFragment() {
				Fragment fragment;
				try {
					// Each call builds a new settings fragment from the hook class and shows it
					// under SettingsFragment.TAG.
					fragment = (Fragment) getCoreApplication().getAppHooks().getSettingsFragmentClass().newInstance();
				} catch (InstantiationException e) {
					throw new RuntimeException(e);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			// fails with a ClassCastException if the hook supplies another fragment type
			SettingsFragment fragment2 = (SettingsFragment) fragment;
			displayFragment(SettingsFragment.TAG, fragment);
	}

	public void displayRouteFragment() {
		displayFragment(MapLegendFragment.newInstance());
	}

	public void resetToMap() {
		// The pop is applied asynchronously, while mode becomes MAP immediately.
		this.getSupportFragmentManager().popBackStack();
		this.mode = Mode.MAP;
	}

	public void popBackStack() {
		getSupportFragmentManager().popBackStack();
	}

	public void popAllBackStack() {
		// Pops every entry, leaving the map, which was committed without a back-stack entry.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private void checkRefreshPrompt() {
		// Acts only until the flag is set. If the stored interval, read with argument 60000, is
		// anything but -1, the flag is set without a prompt. If it is -1, a dialog with control
		// key 200 asks whether to change it.
		if (!PrefsStore.isRefreshSwitchManualToOneMinute()) {
			if(PrefsStore.getStationsRefreshInterval(60000) != -1) {

				PrefsStore.setRefreshSwitchManualToOneMinute(true);
			} else {
				UiHelper.showOkCancelDialog(
						this, 0,
						getString(R.string.ADR_CHANGE_DEFAULT_STATION_REFRESH_DIALOG_LBL_PROMPT),
						R.string.ADR_CHANGE_DEFAULT_STATION_REFRESH_DIALOG_BTN_CHANGE,
						R.string.ADR_CHANGE_DEFAULT_STATION_REFRESH_DIALOG_BTN_DISMISS,
						true, 200);
			}
		}
	}

	@Override
	protected void onOkCancelDialog(AlertDialogFragment2 dialog, int which, int controlKey) {
		super.onOkCancelDialog(dialog, which, controlKey);

		// Key 200 matches the prompt from checkRefreshPrompt. Any answer sets the flag so the
		// prompt does not return. The positive answer stores 60000, applies it to the stations
		// manager and starts an update at once.
		if (controlKey == 200) {
			PrefsStore.setRefreshSwitchManualToOneMinute(true);

			if (which == DialogInterface.BUTTON_POSITIVE) {
				StationsManager spotsManager =
						getCoreApplication().getStationsManager();
				PrefsStore.setStationsRefreshInterval(60000);
				spotsManager.setRefreshInterval(60000);
				spotsManager.executeUpdateNow();
			}
		}
	}

	/**
	 * Returns null unless the container holds a StationMapFragment, so callers must check for
	 * null.
	 */
	private StationMapFragment getMapFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        return (current instanceof StationMapFragment) ? (StationMapFragment) current : null;
    }

	private UnifiedSearchFragment getSearchFragment() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        return (current instanceof UnifiedSearchFragment) ? (UnifiedSearchFragment) current : null;
    }

	/**
	 * Implemented by content fragments that handle the action-mode toolbar's back and delete
	 * buttons.
	 */
	public static interface ActionModeListener {
		public void onActionModeBack();
		public void onActionModeDelete();
	}

	/**
	 * Kind of content in the container; set by replaceFragment and resetToMap.
	 */
	public static enum Mode {
		MAP,
		SEARCH
	}

	/**
	 * Static, so it keeps no implicit reference to the activity. It receives the activity in onRun
	 * and replays replaceFragment with the saved arguments.
	 */
	private static class StartFragmentTask extends SafeFragmentTask<HomeActivity> {
		private Mode mode;
		private Class<?> fragmentClass;
		private boolean addToBackStack;
		private String tag;

		public StartFragmentTask(HomeActivity activity, Mode mode, Class<?> fragmentClass, boolean addToBackStack, String tag) {
			super(activity);

			this.mode = mode;
			this.fragmentClass = fragmentClass;
			this.addToBackStack = addToBackStack;
			this.tag = tag;
		}

		@Override
		public void onRun(HomeActivity activity) {
			// The fields hold the arguments given to showFragment, so the deferred call repeats
			// the same swap.
			activity.replaceFragment(mode, fragmentClass, addToBackStack, tag);
		}
	}
}
