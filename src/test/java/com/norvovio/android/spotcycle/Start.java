package com.norvovio.android.spotcycle;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app under Robolectric, its host: the local server on stubs/data (or -Dstart.data),
 * Play services present, a device location from -Dstart.location=lat,lng, the launcher intent.
 * With -Dstart.accept=true the user's tap on the terms dialog's Accept is made. Prints each screen
 * and writes its PNGs to target/screens/.
 *
 * mvn test -Dtest=Start -Dstart.location=45.508,-73.568 -Dstart.accept=true
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host().start();
        try {
            Host.setLocation(System.getProperty("start.location"));
            Activity shown = host.launch();
            shown = host.settle(3000);
            print(host, Host.SCREENS);
            if (Boolean.getBoolean("start.accept")) {
                for (Dialog dialog : Host.dialogs(shown)) {
                    if (dialog instanceof AlertDialog) {
                        System.out.println("start: tapping " + ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText());
                        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    }
                }
                host.settle(Long.getLong("start.wait", 6000L));
                print(host, Host.SCREENS);
            }
        } finally {
            host.stop();
        }
    }

    private static int screen;

    private static void print(Host host, File dir) {
        for (Activity activity : host.activities()) {
            if (!activity.isDestroyed()) {
                String prefix = String.format("%02d-%s", ++screen, activity.getClass().getSimpleName());
                System.out.println("start: screen " + prefix + ": " + Host.describe(activity, dir, prefix));
            }
        }
    }
}
