package com.norvovio.android.spotcycle.menu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norvovio.android.spotcycle.Host;
import com.norvovio.android.spotcycle.ui.SpotHomeActivity;
import com.norvovio.core.R;

import java.time.Duration;

/** The user's side of the drawer tests: the start to the home screen, the drawer, its rows. */
public final class Drawer {
    public static final String MONTREAL = "45.5064,-73.5625";

    private Drawer() {
    }

    /** Launches the app in Montreal, accepts the terms and waits for the home screen. */
    public static SpotHomeActivity home(Host host) {
        Host.setLocation(MONTREAL);
        host.launch();
        Activity shown = host.settle(600);
        for (Dialog dialog : Host.dialogs(shown)) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        for (int i = 0; i < 300 && !(shown instanceof SpotHomeActivity); i++) {
            shown = host.settle(100);
        }
        if (!(shown instanceof SpotHomeActivity)) {
            throw new AssertionError("home screen not reached: " + shown);
        }
        return (SpotHomeActivity) shown;
    }

    /** Taps the toolbar's home (menu) button and lets the drawer's slide run. */
    public static void tapHomeButton(Activity home) {
        shadowOf(home).clickMenuItem(android.R.id.home);
        frames(home);
    }

    public static boolean isOpen(Activity home) {
        DrawerLayout layout = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        return layout.isDrawerOpen(home.findViewById(R.id.drawer));
    }

    /** Runs ~1 s of frames: clock steps and draws, as a renderer would (the drawer slides on draw). */
    public static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33));
            decor.draw(new Canvas(bitmap));
        }
    }

    public static ListView list(Activity home) {
        return (ListView) home.findViewById(R.id.drawer).findViewById(android.R.id.list);
    }

    /** The texts of a row (title, subtitle), visible ones only. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            sb.append(sb.length() > 0 ? "|" : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String child = texts(((ViewGroup) view).getChildAt(i));
                if (!child.isEmpty()) {
                    sb.append(sb.length() > 0 ? "|" : "").append(child);
                }
            }
        }
        return sb.toString();
    }

    /** The text of the drawer row at the list position (0 is the header). */
    public static String row(Activity home, int position) {
        ListView list = list(home);
        return texts(list.getChildAt(position - list.getFirstVisiblePosition()));
    }

    /** Taps the drawer row at the list position. */
    public static void tap(Activity home, int position) {
        ListView list = list(home);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }
}
