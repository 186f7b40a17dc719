package com.norvovio.android.spotcycle.preferences;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.core.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreSettingsTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    static void click(Activity a, int id) {
        android.view.View v = a.findViewById(id);
        System.out.println("EXPL click " + a.getResources().getResourceEntryName(id) + " -> " + v + " shown=" + (v == null ? null : v.isShown()));
        v.performClick();
    }

    @Test
    public void settings() throws Exception {
        ShadowLog.stream = System.out;
        host = new Host().start();
        Host.setLocation("45.5064,-73.5625");
        Activity a = host.launch();
        host.settle(1500);
        ((AlertDialog) Host.dialogs(a).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity home = host.settle(2500);
        File dir = new File("target/screens");
        System.out.println("EXPL " + Host.describe(home, dir, "home"));
        click(home, R.id.map_settings_btn);
        host.settle(500);
        System.out.println("EXPL " + Host.describe(home, dir, "settings"));
        click(home, R.id.display_bikepaths_wrap);
        host.settle(1500);
        System.out.println("EXPL " + Host.describe(home, dir, "settings-bp"));
        click(home, R.id.map_legend_lbl);
        host.settle(800);
        System.out.println("EXPL " + Host.describe(home, dir, "legend"));
        home.onBackPressed();
        host.settle(300);
        click(home, R.id.customize_pin_lbl);
        host.settle(800);
        System.out.println("EXPL " + Host.describe(home, dir, "customize"));
        click(home, R.id.bike_color_layout_item);
        host.settle(800);
        System.out.println("EXPL " + Host.describe(home, dir, "color"));
    }
}
