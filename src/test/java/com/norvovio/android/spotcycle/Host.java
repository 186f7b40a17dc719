package com.norvovio.android.spotcycle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.norvovio.stubs.server.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The host's part for the start and the tests: the local server, Play services present, a device
 * location, the launcher intent, the main looper, the web view's page-finished callback, and PNGs
 * of what is shown. Everything else is the app's own code.
 */
public final class Host {
    public static final int PORT = Integer.getInteger("start.port", 8089);
    /** Where the start and the tests save their screens' PNGs. */
    public static final File SCREENS = new File("target/screens");

    private final LocalServer server = new LocalServer();
    private final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> covered = new ArrayList<>();
    private final List<Activity> stopped = new ArrayList<>();

    /**
     * The app's singletons (a static field, or array, holding instances of its own class) and its
     * cached system services. Robolectric keeps static fields between the tests of one run while each
     * test has a new Application, so HostApplication drops them from any earlier test before the
     * app's onCreate.
     */
    private static final String[] SINGLETONS = {
            "com.norvovio.core.stations.data.StationsManager_", "com.norvovio.core.stations.data.StationDecorationsManager_",
            "com.norvovio.core.sponsors.SponsorsManagerSingleton", "com.norvovio.core.bp.BikePathsManager",
            "com.norvovio.core.stations.ui.MapUiStateSingleton", "com.norvovio.core.unifiedsearch.ui.UnifiedSearchStateHolder",
            "com.norvovio.core.unifiedsearch.search.UnifiedSearchController", "com.norvovio.core.poi.PoiManagerImpl",
            "com.norvovio.core.imagecache.ImageCacheManager", "com.norvovio.core.util.GeoLocationUtils",
            "com.norvovio.core.util.MainAddressUtils", "com.norvovio.core.util.CoreUtils",
            "com.norvovio.core.util.NetworkUtils", "com.norvovio.core.ui.DialogStyles$EditTextStyler",
            "com.norvovio.core.util.PrefsStore", "com.norvovio.core.async.BackgroundRunner",
            "com.norvovio.core.util.WakeLockHelper"};

    static void resetSingletons() {
        endStationsUpdater();
        endRentalTimerTicks();
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod)
                            && (field.getType().isAssignableFrom(type) || field.getType().getName().startsWith("android."))) {
                        field.setAccessible(true);
                        field.set(null, null);
                    } else if (java.lang.reflect.Modifier.isStatic(mod) && field.getType().isArray()
                            && field.getType().getComponentType().isAssignableFrom(type)) {
                        field.setAccessible(true);
                        java.util.Arrays.fill((Object[]) field.get(null), null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Ends the rental timer's tick thread of an earlier test's app, as the end of its process would:
     * left running, its ticks reach the shared ticker that the next test's widget is attached to.
     */
    private static void endRentalTimerTicks() {
        try {
            Field timer = Class.forName("com.norvovio.core.rentaltimer.RentalTimerScheduler").getDeclaredField("taskTimer");
            timer.setAccessible(true);
            Object ticks = timer.get(null);
            if (ticks != null) {
                ticks.getClass().getMethod("cancel").invoke(ticks);
                timer.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ends the stations updater thread of an earlier test's app, as the end of its process would:
     * left running, it keeps polling the server for its own city while the next test runs.
     */
    private static void endStationsUpdater() {
        try {
            Field instance = Class.forName("com.norvovio.core.stations.data.StationsManager_").getDeclaredField("instance_");
            instance.setAccessible(true);
            Object manager = instance.get(null);
            if (manager == null) {
                return;
            }
            Field thread = Class.forName("com.norvovio.core.stations.data.StationsManager").getDeclaredField("mUpdateThread");
            thread.setAccessible(true);
            Object updater = thread.get(manager);
            if (updater != null) {
                Method cancel = updater.getClass().getDeclaredMethod("cancel");
                cancel.setAccessible(true);
                cancel.invoke(updater);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Host start() throws Exception {
        server.start(new File(System.getProperty("start.data", "stubs/data")), PORT);
        installPlayServices();
        // The user has granted the location permissions the app asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return this;
    }

    /**
     * Installs Play services and the Play Store on the device as Google ships them: the version
     * the library asks for, enabled, signed with Google's certificate (which play-services-basement
     * holds). Robolectric's device has neither, so GoogleApiAvailability answers SERVICE_INVALID.
     */
    public static void installPlayServices() throws Exception {
        Class<?> certs = Class.forName("com.google.android.gms.common.zzd");
        Field field = certs.getDeclaredField("zzbg");
        field.setAccessible(true);
        Object cert = ((Object[]) field.get(null))[0];
        Method bytes = Class.forName("com.google.android.gms.common.GoogleCertificates$CertData").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature signature = new Signature((byte[]) bytes.invoke(cert));
        for (String name : new String[] {"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[] {signature};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    public void stop() {
        server.stop();
    }

    /** Copies the sample data the server serves (stubs/data, or -Dstart.data) into a folder a test may change. */
    public static File copyData(File into) throws java.io.IOException {
        java.nio.file.Path from = new File(System.getProperty("start.data", "stubs/data")).toPath();
        try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(from)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) files::iterator) {
                java.nio.file.Path to = into.toPath().resolve(from.relativize(p).toString());
                if (java.nio.file.Files.isDirectory(p)) {
                    java.nio.file.Files.createDirectories(to);
                } else {
                    java.nio.file.Files.copy(p, to);
                }
            }
        }
        return into;
    }

    public LocalServer server() {
        return server;
    }

    /** Gives the device a fix at lat,lng (e.g. "45.50,-73.57"); null or empty gives none. */
    public static void setLocation(String latLng) {
        if (latLng == null || latLng.isEmpty()) {
            return;
        }
        String[] parts = latLng.split(",");
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location location = new Location(provider);
            location.setLatitude(Double.parseDouble(parts[0].trim()));
            location.setLongitude(Double.parseDouble(parts[1].trim()));
            location.setAccuracy(10f);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()));
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(location);
        }
    }

    /** Starts the manifest's launcher activity as the launcher would. */
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no launcher activity in the manifest");
        }
        Intent intent = new Intent(main).setClassName(app, found.get(0).activityInfo.name);
        return startActivity(intent);
    }

    @SuppressWarnings("unchecked")
    public Activity startActivity(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // as the system does: the activity below pauses, and stops unless the new one is see-through
            ActivityController<? extends Activity> below = topController();
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            TypedArray theme = controller.get().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
            if (below != null) {
                covered.add(below);
                if (!theme.getBoolean(0, false)) {
                    below.stop();
                    stopped.add(below.get());
                }
            }
            theme.recycle();
            controllers.add(controller);
            activities.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the main looper and background work for about the given time, finishing web views'
     * pages as a renderer would and starting the activities the app asks for.
     */
    public Activity settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        Activity last = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        long tick = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            uncover();
            finishWebPages();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null && last != null) {
                next = shadowOf(last).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                last = startActivity(next);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // The device clock keeps pace with the wait, so delayed work (timeouts) comes due.
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - tick, TimeUnit.MILLISECONDS);
            tick = now;
        }
        return last;
    }

    /** The newest activity not finishing. */
    private ActivityController<? extends Activity> topController() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isFinishing()) {
                return controllers.get(i);
            }
        }
        return null;
    }

    /** When the activities above a covered one have finished, it comes back to the front. */
    private void uncover() {
        ActivityController<? extends Activity> top = topController();
        if (top != null && covered.remove(top)) {
            if (stopped.remove(top.get())) {
                top.restart().start();
            }
            top.resume().postResume();
        }
    }

    public List<Activity> activities() {
        return activities;
    }

    private void finishWebPages() {
        for (Activity activity : activities) {
            finishWebPages(activity.getWindow().getDecorView());
            for (Dialog dialog : dialogs(activity)) {
                if (dialog.getWindow() != null) {
                    finishWebPages(dialog.getWindow().getDecorView());
                }
            }
        }
    }

    private final java.util.Set<WebView> finishedPages = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    private void finishWebPages(View view) {
        if (view instanceof WebView) {
            WebView web = (WebView) view;
            String url = shadowOf(web).getLastLoadedUrl();
            if (!finishedPages.contains(web) && shadowOf(web).getWebViewClient() != null
                    && shadowOf(web).getLastLoadDataWithBaseURL() != null) {
                finishedPages.add(web);
                shadowOf(web).getWebViewClient().onPageFinished(web, url);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                finishWebPages(group.getChildAt(i));
            }
        }
    }

    /** The dialogs shown by the activity's dialog fragments. */
    public static List<Dialog> dialogs(Activity activity) {
        List<Dialog> result = new ArrayList<>();
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                        && ((DialogFragment) f).getDialog().isShowing()) {
                    result.add(((DialogFragment) f).getDialog());
                }
            }
        }
        return result;
    }

    /** Describes the screen (activity, fragments, dialogs) and writes PNGs of its windows. */
    public static String describe(Activity activity, File dir, String prefix) {
        StringBuilder sb = new StringBuilder(activity.getClass().getName());
        if (activity.isFinishing()) {
            sb.append(" (finishing)");
        }
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                sb.append("\n  fragment ").append(f.getClass().getName()).append(f.isVisible() ? "" : " (hidden)");
            }
        }
        dir.mkdirs();
        save(activity.getWindow().getDecorView(), new File(dir, prefix + ".png"));
        int i = 0;
        for (Dialog dialog : dialogs(activity)) {
            sb.append("\n  dialog ").append(dialog.getClass().getName());
            save(dialog.getWindow().getDecorView(), new File(dir, prefix + "-dialog" + (++i) + ".png"));
        }
        return sb.toString();
    }

    private static void save(View view, File file) {
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
