package com.norvovio.android.spotcycle.preferences;

import android.app.Activity;
import android.content.Intent;

import com.norvovio.android.spotcycle.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreSettingsTest {
    private Host host;

    @After
    public void tearDown() {
        if (host != null) host.stop();
    }

    @Test
    public void prefs() throws Exception {
        host = new Host().start();
        Activity a = host.startActivity(new Intent(RuntimeEnvironment.getApplication(), SpotPreferenceActivity.class));
        host.settle(1000);
        System.out.println("start: " + Host.describe(a, new File("target/screens"), "prefs"));
    }
}
