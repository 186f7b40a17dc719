/*
 * Launches the app to its startup activity and checks the first-run terms of use. launchToTerms()
 * starts the host, settles and returns the terms dialog; each test then taps a button and checks
 * the acceptance flag in PrefsStore and the activity's state. The Play services test launches a
 * host that was never started, and expects a different dialog and no terms. tearDown stops
 * whichever host a test made.
 */
package com.norvovio.android.spotcycle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.norvovio.core.ui.TermsDialogFragment;
import com.norvovio.core.util.PrefsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Launch to the terms of use: accept goes on, refuse finishes, no Play services stops. */
@RunWith(RobolectricTestRunner.class)
public class StartupTermsTest {
    private Host host;

    @After
    public void tearDown() {
        // host is null when a test failed before it made one.
        if (host != null) {
            host.stop();
        }
    }

    private AlertDialog launchToTerms() throws Exception {
        host = new Host().start();
        Activity startup = host.launch();
        host.settle(1500);
        assertTrue(startup instanceof com.norvovio.android.spotcycle.ui.SpotStartupActivity);
        // The startup activity's first dialog is taken as the terms dialog; the tag check below
        // confirms that the terms fragment is there.
        Dialog dialog = Host.dialogs(startup).get(0);
        assertTrue(((android.support.v4.app.FragmentActivity) startup).getSupportFragmentManager()
                .findFragmentByTag("termsDialogFrg") instanceof TermsDialogFragment);
        return (AlertDialog) dialog;
    }

    @Test
    public void acceptStoresAcceptanceAndGoesOn() throws Exception {
        AlertDialog terms = launchToTerms();
        assertFalse(PrefsStore.isTermsOfUseAccepted(RuntimeEnvironment.getApplication()));
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(500);
        assertTrue(PrefsStore.isTermsOfUseAccepted(RuntimeEnvironment.getApplication()));
        // This fails only when all three hold at once: a single activity that is finishing with no
        // dialog open, which means the app closed after the user accepted.
        assertFalse(host.activities().get(0).isFinishing() && host.activities().size() == 1
                && Host.dialogs(host.activities().get(0)).isEmpty());
    }

    @Test
    public void refuseFinishes() throws Exception {
        AlertDialog terms = launchToTerms();
        terms.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(200);
        assertTrue(host.activities().get(0).isFinishing());
        assertFalse(PrefsStore.isTermsOfUseAccepted(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void missingPlayServicesStopsTheChain() throws Exception {
        // Unlike launchToTerms, this host is never started; the checks below rely on that leaving
        // Play services unavailable.
        host = new Host();
        Activity startup = host.launch();
        host.settle(300);
        // Play services' own error dialog (request code 9000), and no terms dialog after it.
        Dialog error = ShadowDialog.getLatestDialog();
        assertNotNull(error);
        assertTrue(error.isShowing());
        // It is not an AlertDialog, so it cannot be the terms dialog.
        assertFalse(error instanceof AlertDialog);
        assertTrue(Host.dialogs(startup).isEmpty());
    }
}
