/*
 * Robolectric tests of the home screen's navigation drawer, driven through the Drawer helpers.
 * Each test starts a Host, reaches the home screen with Drawer.home, then reads drawer rows by
 * list position and taps them. Screens opened by a tap are checked by popping the next started
 * activity from the activity's shadow, so every tap is followed by its own check. The support row
 * opens a dialog fragment rather than an activity, so it is found through the fragment manager
 * after settling. The city test changes the city on a worker thread, then settles and draws frames
 * before reading the row again.
 */
package com.norvovio.android.spotcycle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.SpotApplication;
import com.norvovio.android.spotcycle.cities.ui.SelectCityActivity;
import com.norvovio.android.spotcycle.preferences.about.AboutSectionActivity;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.rentaltimer.ui.RentalTimerActivity_;
import com.norvovio.core.support.ui.SupportDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The home screen's drawer: its items, what each opens, the home button, the city subtitle. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawerMenuTest {
    /**
     * Set by each test; stays null if a test throws before creating it, which tearDown allows for.
     */
    private Host host;

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the host is always stopped.
        if (host != null) {
            host.stop();
        }
    }

    private String started(SpotHomeActivity home) {
        // getNextStartedActivity removes the intent it returns, so each call sees only what the
        // latest tap started.
        Intent intent = shadowOf(home).getNextStartedActivity();
        // Null means nothing was started or the intent had no explicit component.
        return intent == null || intent.getComponent() == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void drawerListsTheItemsAndEachOpensItsScreen() throws Exception {
        host = new Host().start();
        SpotHomeActivity home = Drawer.home(host);

        assertFalse(Drawer.isOpen(home));
        Drawer.tapHomeButton(home);
        assertTrue(Drawer.isOpen(home));

        // Five entries: the header at position 0 plus the four rows read below.
        assertEquals(5, Drawer.list(home).getCount());
        // texts joins a row's visible texts with "|", so this row is its title followed by the
        // current city as subtitle.
        assertEquals("City|Montreal", Drawer.row(home, 1));
        assertEquals("Rental timer", Drawer.row(home, 2));
        assertEquals("Support", Drawer.row(home, 3));
        assertEquals("About", Drawer.row(home, 4));

        Drawer.tap(home, 1);
        assertEquals(SelectCityActivity.class.getName(), started(home));
        Drawer.tap(home, 2);
        assertEquals(RentalTimerActivity_.class.getName(), started(home));
        Drawer.tap(home, 4);
        assertEquals(AboutSectionActivity.class.getName(), started(home));
        // Support is tapped last because it opens a dialog over the home screen; the settle lets
        // the fragment transaction commit before the tag lookup.
        Drawer.tap(home, 3);
        host.settle(100);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("termsDialogFrg") instanceof SupportDialogFragment);

        // A second tap on the home button toggles the drawer closed.
        Drawer.tapHomeButton(home);
        assertFalse(Drawer.isOpen(home));
    }

    @Test
    public void cityRowFollowsTheCurrentCity() throws Exception {
        host = new Host().start();
        SpotHomeActivity home = Drawer.home(host);
        assertEquals("City|Montreal", Drawer.row(home, 1));

        // The city picker sets the user's city off the main thread.
        Thread pick = new Thread(() -> {
            try {
                // An exception thrown here ends only the worker thread, not the test; the final
                // assertion is what shows a failed change.
                SpotApplication.getInstance(RuntimeEnvironment.getApplication()).getCitiesManager().setUserCity("toronto");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        pick.start();
        // Waits at most 5 s for the worker to finish.
        pick.join(5000);
        // Settling runs main-looper work queued by the city change; frames then advances the clock
        // and draws, so the list's child views are current before row reads them.
        host.settle(200);
        Drawer.frames(home);

        assertEquals("City|Toronto", Drawer.row(home, 1));
    }
}
