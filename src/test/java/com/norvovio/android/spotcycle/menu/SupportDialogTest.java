package com.norvovio.android.spotcycle.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.widget.ListView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.util.CoreUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The support dialog: the city's and the app's contacts, the intent each starts, the mail footer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SupportDialogTest {
    /**
     * Expected row texts; rows are matched by exact equality against these.
     */
    private static final String CITY_MAIL = "support-montreal@bikeshare.example";
    private static final String CITY_PHONE = "+1 514 555 0100";
    private static final String APP_MAIL = "support@spotcycle.example";

    private Host host;
    /**
     * Only set by the test that edits a data copy; null otherwise, so tearDown skips deletion.
     */
    private Path data;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.stop();
        }
        // Cleared unconditionally so a later test in the same JVM does not start from edited data.
        System.clearProperty("start.data");
        if (data != null) {
            try (Stream<Path> files = Files.walk(data)) {
                // Sorting paths in reverse puts every entry after its parent directory, so files
                // are deleted before the directories that hold them.
                files.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }

    private SpotHomeActivity home() throws Exception {
        host = new Host().start();
        // The device has a dialer.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_DIAL);
        filter.addDataScheme("tel");
        // Implicit intents started as activities match only filters with the DEFAULT category, so
        // without it the dial intent would find no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        return Drawer.home(host);
    }

    /** Opens the support dialog from the drawer and returns its rows' texts. */
    private List<String> openSupport(SpotHomeActivity home) {
        // Position 3 in the drawer is the Support row.
        Drawer.tap(home, 3);
        host.settle(100);
        // The list lives in the dialog, not the drawer, so it is looked up through the shown
        // dialog.
        ListView list = list(home);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Views come from the adapter with no convert view, so every item is read, including
            // any beyond the laid-out children.
            rows.add(Drawer.texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private static ListView list(SpotHomeActivity home) {
        // The first showing dialog is taken to be the support dialog.
        Dialog dialog = Host.dialogs(home).get(0);
        ListView list = (ListView) dialog.findViewById(android.R.id.list);
        // Zero measure specs mean UNSPECIFIED; measuring then laying out in a 480x2000 box gives
        // the list real bounds, as a shown window would.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Taps the dialog's row with this text and returns the intent it started. */
    private Intent tap(SpotHomeActivity home, String text) {
        ListView list = list(home);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (Drawer.texts(list.getAdapter().getView(i, null, list)).equals(text)) {
                // A disabled row would not be a contact to tap.
                assertTrue(list.getAdapter().isEnabled(i));
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // The intent is popped before settling so the check after the settle concerns only
                // the dialog's dismissal.
                Intent started = shadowOf(home).getNextStartedActivity();
                host.settle(50);
                // A tap closes the dialog; callers reopen it before tapping another row.
                assertTrue(Host.dialogs(home).isEmpty());
                return started;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String mailBody(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual mail intent in its EXTRA_INTENT extra.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // Decoding turns percent escapes back into text, so the footer can be matched with plain
        // newlines.
        return Uri.decode(mail.getData().toString());
    }

    @Test
    public void listsTheContactsAndEachStartsItsIntent() throws Exception {
        SpotHomeActivity home = home();
        List<String> rows = openSupport(home);
        assertTrue(rows.toString(), rows.contains(CITY_MAIL));
        assertTrue(rows.toString(), rows.contains(CITY_PHONE));
        assertTrue(rows.toString(), rows.contains("http://127.0.0.1:" + Host.PORT + "/support.html"));
        assertTrue(rows.toString(), rows.contains(APP_MAIL));
        // The city's contacts are listed before the app's own.
        assertTrue(rows.indexOf(CITY_MAIL) < rows.indexOf(APP_MAIL));

        // The "?" after the address shows query parameters follow, such as the body carrying the
        // footer.
        assertTrue(mailBody(tap(home, CITY_MAIL)).startsWith("mailto:" + CITY_MAIL + "?"));
        openSupport(home);
        Intent dial = tap(home, CITY_PHONE);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + CITY_PHONE, dial.getData().toString());
        openSupport(home);
        Intent web = tap(home, "http://127.0.0.1:" + Host.PORT + "/support.html");
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:" + Host.PORT + "/support.html", web.getData().toString());
        openSupport(home);
        assertTrue(mailBody(tap(home, APP_MAIL)).startsWith("mailto:" + APP_MAIL + "?"));
    }

    @Test
    public void mailFooterTellsAppVersionAndDataAgeAndOnlyAppMailTellsTheDevice() throws Exception {
        SpotHomeActivity home = home();
        openSupport(home);
        String city = mailBody(tap(home, CITY_MAIL));
        openSupport(home);
        // Both mails are produced the same way, differing only in which row was tapped.
        String app = mailBody(tap(home, APP_MAIL));

        CoreApplication core = CoreUtils.getCoreApplication(home);
        // The expected footer uses the stations manager's data time, formatted as the app formats
        // it, so the text matches whatever time the data load recorded.
        String updated = CoreUtils.formatDateTime(home, core.getStationsManager().getDataTimeMillis());
        // Both footers are matched up to the opening parenthesis after the update time; the text
        // inside it is not checked.
        String footer = "&body=\n--\nSent from\nSpotCycle - 1.0-1 : 1.0\n"
                + "Montreal Bike Share - Last station update: " + updated + " (";
        assertTrue(city, city.contains(footer));
        assertTrue(app, app.contains(footer));
        assertTrue(city, city.contains(")\nRefresh: "));
        // Device line: model, "Android", OS release, a newline, then the brand.
        String device = Build.MODEL + " Android " + Build.VERSION.RELEASE + "\n" + Build.BRAND;
        assertTrue(app, app.contains(device));
        // Only the app mail carries the device line; the city mail must not.
        assertFalse(city, city.contains(device));
    }

    @Test
    public void cityWithoutPhoneOrWebListsNeither() throws Exception {
        // The city's detail as served without a support phone and web address.
        data = Host.copyData(Files.createTempDirectory("support-data").toFile()).toPath();
        // The city's detail file inside the copied data tree.
        Path montreal = data.resolve("cities/montreal");
        // The quoted phone becomes JSON null and the supportUrl value an empty string; the regex
        // expects exactly one space after the colon.
        Files.write(montreal, new String(Files.readAllBytes(montreal), "UTF-8")
                .replace("\"+1 514 555 0100\"", "null").replaceAll("\"supportUrl\": \"[^\"]*\"", "\"supportUrl\": \"\"")
                .getBytes("UTF-8"));
        // Set before home() starts the host, so the edited copy is what the test's host is pointed
        // at.
        System.setProperty("start.data", data.toString());

        SpotHomeActivity home = home();
        List<String> rows = openSupport(home);
        assertTrue(rows.toString(), rows.contains(CITY_MAIL));
        assertTrue(rows.toString(), rows.contains(APP_MAIL));
        assertFalse(rows.toString(), rows.contains(CITY_PHONE));
        assertFalse(rows.toString(), rows.toString().contains("support.html"));
        // The total pins the list at six rows, so any row standing in for the removed contacts
        // would fail.
        assertEquals(rows.toString(), 6, rows.size());
    }
}
