/*
 * A Robolectric test, in native graphics mode, that opens the about screen from the drawer and
 * checks its version line. It then opens the terms and the attributions pages in turn. openPage
 * taps a row, finds the TermsDialogFragment by tag and checks that its dialog is read-only. It
 * keeps the HTML last loaded into the dialog's WebView, closes the dialog and returns that HTML,
 * so the caller checks the content after the dialog is gone.
 */
package com.norvovio.android.spotcycle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.preferences.about.AboutSectionActivity;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.ui.TermsDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The about screen from the drawer: the version line, the terms and attributions read-only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutSectionTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /** Taps the row, returns the read-only dialog's page once shown. */
    private String openPage(Activity about, int rowId, String tag) {
        // The tag passed in has to match the one the screen uses for this dialog, or terms is null
        // and the cast to its dialog fails.
        about.findViewById(rowId).performClick();
        host.settle(300);
        TermsDialogFragment terms = (TermsDialogFragment) ((FragmentActivity) about).getSupportFragmentManager().findFragmentByTag(tag);
        AlertDialog dialog = (AlertDialog) terms.getDialog();
        assertTrue(dialog.isShowing());
        // Read-only: a close button only, enabled once the page is shown.
        assertEquals("Close", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        WebView page = (WebView) dialog.findViewById(R.id.tnc_wbv);
        // The HTML is captured before the close button dismisses the dialog.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertFalse(dialog.isShowing());
        return html;
    }

    @Test
    public void aboutShowsVersionAndOpensTermsAndAttributions() throws Exception {
        host = new Host().start();
        SpotHomeActivity home = Drawer.home(host);
        // Row 4 of the drawer is expected to open the about screen, which the next lines check.
        Drawer.tap(home, 4);
        Activity about = host.settle(300);
        assertTrue(about instanceof AboutSectionActivity);

        // versionName-versionCode : core version
        assertEquals("1.0-1 : 1.0", ((TextView) about.findViewById(R.id.app_version_summary_lbl)).getText().toString());

        // Each page must contain its own heading, and the HTML is included in the failure message.
        String terms = openPage(about, R.id.about_section_term_textview, "termsDialogFrg");
        assertTrue(terms, terms.contains("<h2>Terms of use</h2>"));
        String attributions = openPage(about, R.id.about_section_about_textview, "attributionsDialogFrg");
        assertTrue(attributions, attributions.contains("<h2>Attributions</h2>"));
        // Read-only: closing is no answer to the terms, the screen stays.
        assertFalse(about.isFinishing());
        // No activity was started, so closing the dialogs led nowhere else.
        assertNull(shadowOf(about).getNextStartedActivity());
    }
}
