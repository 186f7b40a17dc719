package com.norvovio.android.spotcycle;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.norvovio.core.stations.ui.StationMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HomeDiagTest {
    @Test
    public void toronto() throws Exception { other("43.6532,-79.3832"); }
    @Test
    public void ottawa() throws Exception { other("45.4215,-75.6972"); }
    void other(String loc) throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host().start();
        try {
            Host.setLocation(loc);
            Activity a = host.launch();
            host.settle(1500);
            ((AlertDialog) Host.dialogs(a).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Activity home = host.settle(3000);
            System.out.println("DIAG " + loc + " home=" + home);
            for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
                if (f instanceof StationMapFragment) {
                    GoogleMap map = ((StationMapFragment) f).getGoogleMap();
                    System.out.println("DIAG map=" + map + " camera=" + (map == null ? null : map.getCameraPosition()));
                    if (map != null) for (Marker m : map.getMarkers()) System.out.println("DIAG marker " + m + " icon=" + m.getIcon());
                    Host.describe(home, new java.io.File("target/screens"), "diag-" + loc);
                }
            }
        } finally {
            host.stop();
        }
    }
    static void dump(android.view.View v, String ind) {
        System.out.println("DIAG " + ind + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : ""));
        if (v instanceof android.view.ViewGroup && ind.length() < 12) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dump(((android.view.ViewGroup) v).getChildAt(i), ind + "  ");
        }
    }
    static void dumpTexts(android.view.View v) {
        if (v instanceof android.widget.TextView && v.getVisibility() == 0) System.out.println("DIAG text " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " = " + ((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) dumpTexts(((android.view.ViewGroup) v).getChildAt(i));
    }
    @Test
    public void diag() throws Exception {
        ShadowLog.stream = System.out;
        Host host = new Host().start();
        try {
            Host.setLocation("45.5064,-73.5625");
            Activity a = host.launch();
            host.settle(1500);
            ((AlertDialog) Host.dialogs(a).get(0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Activity home = host.settle(3000);
            System.out.println("DIAG home=" + home);
            for (Fragment f : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) {
                if (f instanceof StationMapFragment) {
                    GoogleMap map = ((StationMapFragment) f).getGoogleMap();
                    System.out.println("DIAG map=" + map + " camera=" + (map == null ? null : map.getCameraPosition()));
                    if (map != null) for (Marker m : map.getMarkers()) System.out.println("DIAG marker " + m + " icon=" + m.getIcon());
                    android.view.View root = f.getView();
                    System.out.println("DIAG === refresh click");
                    root.findViewById(com.norvovio.core.R.id.refresh_btn).performClick();
                    host.settle(800);
                    dumpTexts(root.findViewById(com.norvovio.core.R.id.refresh_stations));
                    System.out.println("DIAG === marker click");
                    Marker target = null;
                    for (Marker m : map.getMarkers()) if (m.getPosition().latitude > 45.515) target = m;
                    map.performMarkerClick(target);
                    host.settle(800);
                    android.view.View sheet = root.findViewById(com.norvovio.core.R.id.info_bottom_sheet);
                    System.out.println("DIAG sheet vis=" + sheet.getVisibility() + " h=" + sheet.getHeight());
                    dumpTexts(sheet);
                    Host.describe(home, new java.io.File("target/screens"), "diag-card");
                    System.out.println("DIAG sponsor row vis=" + root.findViewById(com.norvovio.core.R.id.sponsor_wrap).getVisibility() + " shown=" + root.findViewById(com.norvovio.core.R.id.sponsor_wrap).isShown());
                    root.findViewById(com.norvovio.core.R.id.sponsor_wrap).performClick();
                    host.settle(300);
                    for (Fragment g : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) System.out.println("DIAG frag " + g);
                    System.out.println("DIAG latest dialog " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
                    System.out.println("DIAG === swipe");
                    android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) root.findViewById(com.norvovio.core.R.id.info_view_pager);
                    System.out.println("DIAG pager count=" + pager.getAdapter().getCount() + " cur=" + pager.getCurrentItem());
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                    host.settle(500);
                    System.out.println("DIAG pager cur=" + pager.getCurrentItem());
                    System.out.println("DIAG === back");
                    home.onBackPressed();
                    host.settle(500);
                    System.out.println("DIAG sheet vis=" + sheet.getVisibility() + " h=" + sheet.getHeight());
                    System.out.println("DIAG === long press");
                    map.performMapLongClick(map.getCameraPosition().target);
                    host.settle(800);
                    dumpTexts(sheet);
                    System.out.println("DIAG === location btn");
                    android.widget.ImageButton loc = (android.widget.ImageButton) root.findViewById(com.norvovio.core.R.id.mylocation_btn);
                    System.out.println("DIAG lastloc=" + com.norvovio.core.util.GeoLocationUtils.getInstance(home).getLastLocation() + " hasClick=" + loc.hasOnClickListeners());
                    for (int i = 0; i < 3; i++) { loc.performClick(); host.settle(300); System.out.println("DIAG loc mode " + com.norvovio.core.stations.ui.MapUiStateSingleton.createInstance(home).getMode() + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " cam=" + map.getCameraPosition()); }
                    System.out.println("DIAG === settings btn");
                    root.findViewById(com.norvovio.core.R.id.map_settings_btn).performClick();
                    host.settle(500);
                    for (Fragment g : ((FragmentActivity) home).getSupportFragmentManager().getFragments()) System.out.println("DIAG frag " + g);
                }
            }
        } finally {
            host.stop();
        }
    }
}
