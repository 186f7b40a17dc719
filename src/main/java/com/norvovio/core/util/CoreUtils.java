/*
 * Static helpers shared across the app: text, time and number formatting, station summaries,
 * locale and legal-text lookup, null handling, id searches, permissions and a Play services check.
 * One instance exists only to follow language changes. init creates it once, and its constructor
 * fills the localized label list and decimal formatter from resources. init then registers it with
 * the application, so onLanguageChanged rebuilds both under the class lock. Reads such as
 * getFeetSymbol take the same lock and assume init has already run. Legal text flows from
 * getLegalText through loadTermsByName, which picks a raw resource by language code, into
 * readRawResource.
 */
package com.norvovio.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.norvovio.core.R;
import com.norvovio.core.CoreApplication;
import com.norvovio.core.cities.CityProvider;
import com.norvovio.core.cities.model.City;
import com.norvovio.core.stations.data.Station;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.regex.Pattern;

public class CoreUtils implements CoreApplication.LanguageChangeListener {
    /**
     * Two-decimal formatter built with the current locale's symbols and replaced on each language
     * change; e.g. 3.14159 formats as "3.14" and 0.5 as "0.50".
     */
    public static NumberFormat decimalFormat = null;
    private static CoreUtils instance;
    /**
     * Localized labels stored at fixed indexes and rebuilt by onLanguageChanged; in this class
     * only index 7, the feet symbol, is read.
     */
    private static final List<String> labels = new ArrayList<String>(8);
    private static final Pattern emailPattern = Pattern.compile("..*[@]..*[.]..*");;
    private static String userAgent; 


    /**
     * Creates the instance only on the first call, so repeated calls neither reload the labels nor
     * register a second language listener.
     */
    public static synchronized void init(CoreApplication application ) {
        if(instance == null) {
            instance = new CoreUtils(application.getResources());
            application.addLanguageListener(instance);
        }
    }

    private CoreUtils(Resources res) {
        onLanguageChanged(res);
    }

    /**
     * Requires init to have run; before that the label list is empty and this lookup throws.
     */
    public static synchronized String getFeetSymbol() {
        return labels.get( 7 );
    }

    /**
     * Appends hours and minutes as HH:MM to the given builder and returns that same builder;
     * leftover seconds are dropped. Example: 3,725,000 ms is 62 minutes, so hours 1 and minutes 2,
     * appending "01:02".
     */
    public static CharSequence formatMinutesSeconds(long duration, StringBuilder sb) {
        int minutes = (int) (duration / (60 * 1000));
        int hours = minutes / 60;
        minutes %= 60;

        if (hours < 10)
            sb.append('0');
        sb.append(hours);
        sb.append(':');
        if (minutes < 10)
            sb.append('0');
        sb.append(minutes);
        return sb;
    }

    public static CharSequence formatDuration(long ms) {
        return formatDuration(ms, true);
    }

    /**
     * Negative input is treated as zero. Hours appear only from one hour up and get a leading zero
     * only when zeroPad is set; minutes and seconds are always two digits. Example: 3,725,000 ms
     * gives "01:02:05", or "1:02:05" without padding, while 65,000 ms gives "01:05".
     */
    public static CharSequence formatDuration(long ms, boolean zeroPad) {
        int seconds = (int) (Math.max(0, ms) / 1000);
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds %= 60;
        minutes %= 60;

        StringBuilder res = new StringBuilder();
        if (hours >= 1) {
            if (hours < 10 && zeroPad)
                res.append('0');
            res.append(hours);
            res.append(':');
        }
        if (minutes < 10)
            res.append('0');
        res.append(minutes);
        res.append(':');
        if (seconds < 10)
            res.append('0');
        res.append(seconds);
        return res;
    }

    /**
     * A time of 0 means unknown and yields the not-available string instead of a clock time.
     */
    public static String formatTime(Context context, long timeMilli) {
        String strTime;
        if (timeMilli != 0) {
            strTime = DateUtils.formatDateTime(context, timeMilli, DateUtils.FORMAT_SHOW_TIME);
        } else {
            strTime = context.getResources().getString(R.string.not_available);
        }
        return strTime;
    }

    /**
     * Same zero rule as formatTime; shows a numeric date with the year, plus the time.
     */
    public static String formatDateTime(Context context, long timeMilli) {
        String strTime;
        if (timeMilli != 0) {
            strTime = DateUtils.formatDateTime(context, timeMilli,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE |
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR |
                DateUtils.FORMAT_ABBREV_ALL);
        } else {
            strTime = context.getResources().getString(R.string.not_available);
        }
        return strTime;
    }

    /**
     * Shows only the date, with an abbreviated month and no year; no time of day is included. The
     * zero rule matches formatTime.
     */
    public static String formatDateTimeFull(Context context, long timeMilli) {
        String strTime;
        if (timeMilli != 0) {
            strTime = DateUtils.formatDateTime(context, timeMilli,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR |
                DateUtils.FORMAT_ABBREV_MONTH);
        } else {
            strTime = context.getResources().getString(R.string.not_available);
        }
        return strTime;
    }

    public static String describeStation(Context context, Station station) {
        return buildStationDescription(context, null, station);
    }

    public static String describeStationNearby(Context context, WLGeoUtils geoUtils, Station station) {
        return buildStationDescription(context, geoUtils, station);
    }

    /**
     * The checks are ordered. Not installed wins over out of service, and both replace the bike
     * and dock counts. Only a working station shows counts, plus a distance when geoUtils is
     * given.
     */
    private static String buildStationDescription(Context context, WLGeoUtils geoUtils, Station station) {
        String summary;
        int bikes = station.getBikesAvailable();
        int docks = station.getDocksAvailable();

        Resources resources = context.getResources();
        if (station.isNotInstalled()) {
            summary = resources.getString(R.string.station_std_not_installed);
        }
        else if (station.isOutOfService()) {
            summary = resources.getString(R.string.station_std_out_of_service);
        }
        else if (geoUtils != null) {
            String distString = geoUtils.getPoiDistanceText(context, station);
            summary = resources.getString(R.string.station_std_bikes_docks_distance, bikes, docks, distString);
        }
        else {
            summary = resources.getString(R.string.station_std_bikes_docks, bikes, docks);
        }
        return summary;
    }
    
    /**
     * Keeps the full configured locale, country included, when its language is in the app's list.
     * Otherwise it falls back to a language-only locale built from the first listed entry, so that
     * array must not be empty.
     */
    public static Locale getAppLocale(Context context) {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        String curLang = conf.locale.getLanguage();
        String[] appLangs = res.getStringArray(R.array.scheme_app_languages);
        Locale resLocale = null;
        boolean found = false;
        for(String lang: appLangs) {
            if(curLang.equals(lang)) {
                found = true;
                resLocale = conf.locale;
                break;
            }
        }
        if( !found ) {
            String lang = appLangs[0];
            resLocale = new Locale( lang );
        }
        return resLocale;
    }

    public static String getLanguageCode(Context context) {
        return getAppLocale(context).getLanguage();
    }

    /**
     * Whitespace-only text counts as text here, unlike isBlank, which trims first.
     */
    public static boolean hasText(EditText editText) {
        return editText.getText() != null && !editText.getText().toString().equals("");
    }

    public static boolean isEmptyText(EditText editText) {
        return !hasText(editText);
    }

    public static boolean isNullOrEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNonZero(int value) {
        return value != 0;
    }

    /**
     * Returns the first non-null argument and throws NullPointerException when both are null;
     * firstNonNull below returns null in that case instead.
     */
    public static <T> T firstNonNullOrThrow(T value1, T value2) {
        if (value1 == null) {
            if (value2 != null) {
                return value2;
            }

            throw new NullPointerException();
        }

        return value1;
    }

    public static <T> T firstNonNull(T value1, T value2) {
        if (value1 == null) {
            if (value2 != null) {
                return value2;
            }

            return null;
        }

        return value1;
    }

    public static <T> T firstOrNull(List<T> list) {
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        }

        return null;
    }

    /**
     * The empty collections returned by these helpers are immutable, so callers must not add to
     * them.
     */
    public static <T> List<T> nullToEmptyList(List<T> list) {
        if (list == null) {
            return Collections.emptyList();
        }

        return list;
    }

    public static <K, V> Map<K, V> nullToEmptyMap(Map<K, V> map) {
        if (map == null) {
            return Collections.emptyMap();
        }

        return map;
    }

    public static <T> Set<T> nullToEmptySet(Set<T> set) {
        if (set == null) {
            return Collections.emptySet();
        }

        return set;
    }

    public static String nullIfEmpty(String str) {
        if (TextUtils.isEmpty(str)) return null;
        return str;
    }

    public static String emptyIfNull(String str) {
        if (str == null) return "";
        return str;
    }
    
    /**
     * Example: "  a " gives "a", while null or "   " gives null.
     */
    public static String trimToNull( String str ) {
        str = emptyIfNull(str).trim();
        return nullIfEmpty( str );
    }

    /**
     * The prefix, a space and the text when the prefix is set; otherwise the text alone. An empty
     * text gives the prefix alone. Example: ("Fetching address...", null) gives the prefix;
     * (null, "Main St") gives "Main St".
     */
    public static String withPrefix(String prefix, String text) {
        if (isNullOrEmpty(prefix)) {
            return text;
        }
        if (isNullOrEmpty(text)) {
            return prefix;
        }
        return prefix + " " + text;
    }

    // key 0 loads the terms, key 1 the attributions
    public static String getLegalText( String countryCode,
            int key, Context context) {
        String text = null;
        Resources resources = context.getResources();
        if( 0 == key ) {
            String keyBase = resources.getString( R.string.key_term );
            text = loadTermsByName( countryCode, keyBase, context );
        }
        else if( 1 == key ) {
            String keyBase = resources.getString( R.string.key_attributions );
            text = loadTermsByName( countryCode, keyBase, context );
        }
        // Any key other than 0 or 1 leaves the text null.
        return text;
        
    }

    private static String loadTermsByName( String countryCode,
            String keyBase, Context context) {

        Resources resources = context.getResources();
        // look up the raw resource for the current language
        int key = 0;
        // The resource name is the base key followed by the language code, e.g. the base plus
        // "en". It is looked up among the raw resources of the package named by countryCode, and
        // getIdentifier returns 0 when nothing matches.
        String keyName = keyBase + getLanguageCode( context );
        if( keyName != null ) {
            try {
                key = resources.getIdentifier( keyName, "raw",
                        countryCode );
            }
            catch( MissingResourceException mre ) {
                // swallow
            }
        }

        // The two failure cases give different results: a missing resource returns null, while one
        // that cannot be read returns the error-loading string.
        if( key == 0 ) {
            return null;
        }

        String text = readRawResource( resources, key );
        if( text == null) {
            text = resources.getString(R.string.error_loading_terms);
        }
        return text;
    }

    /**
     * Copies the stream in 512-byte chunks until read returns -1, then decodes the bytes as UTF-8.
     * Any exception is logged and yields null, and the finally block closes the stream whenever it
     * was opened.
     */
    private static String readRawResource(Resources resources, int key) {
        final int bufferLen = 512;
        String result = null;
        InputStream in = null;
        try {
            
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read = 0;
            in = resources.openRawResource( key );
           
            byte[] buffer = new byte[bufferLen];
            while( read != -1) {
                read = in.read( buffer, 0, bufferLen );
                if(read > 0) {
                    output.write( buffer, 0, read );
                }
            }
            result = output.toString( "UTF-8" );
        }
        catch (Exception e) {
            Logger.logWarning( "Failed to read terms from raw resources", e );
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e) { // swallow }
                }
            }
        }
        
        return result;
        
    }

    /**
     * Returns "versionName-versionCode", e.g. "2.3-45", or an empty string when the package is not
     * found.
     */
    public static String getAppVersion(Context context) {
        String appVersion = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = packageInfo.versionName + "-" + packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logWarning("Package name not found", e);
        }
        return appVersion;
    }
    
    /**
     * Computed once and then reused. An empty version from a failed lookup is cached too, which
     * gives "Android-".
     */
    public static String getUserAgent(Context context) {
        if( userAgent == null) {
            userAgent = "Android-" + getAppVersion( context );
        }
        return userAgent;
    }

    public static String getCityIdFromFragment(Fragment fragment) {
        Activity activity = fragment.getActivity();
        return getCityId( activity );
    }

    public static String getCityId( Activity activity) {
        City city = getCurrentCity( activity );
        return city == null ? null : city.getCityId();
    }

    /**
     * The application must be a CoreApplication; the result is null when it has no city
     * repository.
     */
    public static City getCurrentCity( Activity activity) {
        City city = null;
        CoreApplication app = (CoreApplication) activity.getApplication();
        CityProvider repo = app.getCityRepository();
        if( repo != null ) {
            city = repo.getCurrentCity();
        }
        return city;
    }

    public static <T extends Identifiable> T findById(List<T> items, long id) {
        final int foundIndex = indexOfId( items, id );
        return foundIndex == -1 ? null : items.get( foundIndex );
    }

    /**
     * Linear scan that returns the index of the first matching id, or -1; findById maps -1 to
     * null.
     */
    public static <T extends Identifiable> int indexOfId( List<T> items, long id ) {
        int index = -1;
        for( int i = 0; i < items.size(); i++ ) {
            if( items.get( i ).getId() == id ) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * initialId acts as a floor and is returned unchanged for an empty list; e.g. ids 3 and 7 with
     * an initial value of 5 give 7.
     */
    public static long maxId(List<? extends Identifiable> items, long initialId) {
        long maxId = initialId;
        for (Identifiable item : items) {
            maxId = Math.max(maxId, item.getId());
        }
        return maxId;
    }

    /**
     * Items with equal ids collapse into a single entry of the returned set.
     */
    public static Set<Long> collectIds(Set<? extends Identifiable> items) {
        Set<Long> ids = new HashSet<Long>();
        for (Identifiable item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    public static CoreApplication getCoreApplication( Fragment fragment ) {
        return getCoreApplication( fragment.getActivity() );
    }

    public static CoreApplication getCoreApplication( Activity activity ) {
        return (CoreApplication) activity.getApplication();
    }

    /**
     * Goes through the application context, so any Context works, but the application must be a
     * CoreApplication.
     */
    public static CoreApplication getCoreApplication( Context context ) {
        return (CoreApplication) context.getApplicationContext();
    }

    /**
     * Argument order is min, max, value; e.g. clamp(0, 10, 15) gives 10 and clamp(0, 10, -3) gives
     * 0. If min exceeds max the result is always min.
     */
    public static int clamp(int min, int max, int value) {
        return Math.max(min, Math.min(max, value));
    }

    public static long clamp(long min, long max, long value) {
        return Math.max(min, Math.min(max, value));
    }
    
    public static float clamp(float min, float max, float value) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Clamps value into min..max, takes its fraction of that range and scales it onto
     * outStart..outEnd, truncating toward zero. Example: mapRange(0, 100, 10, 20, 15) gives a
     * fraction of 0.5, so 50, while a value of 25 clamps to 20 and gives 100.
     */
    public static int mapRange(int outStart, int outEnd, int min, int max, int value) {
        float delta = (float) (clamp(min, max, value) - min)/(max - min);
        return (int) (delta * (outEnd - outStart) + outStart);
    }

    public static boolean equalsNullSafe(Object x, Object y) {
        return (x == null) ? (y == null) : x.equals(y);
    }

    public static <E> void addIf(Set<E> set, boolean condition, E element) {
        if (condition) set.add(element);
    }

    /** Return a new set that includes all the elements of fromSet except for the
     * ones in excludeSet
     * @param fromSet
     * @param excludeSet
     * @return a new set consisting of elements of fromSet that are not in excludeSet
     */
    public static <T> Set<T> difference(Set<T> fromSet, Set<T> excludeSet) {
        Set<T> newSet = new HashSet<T>();
        for (T x : fromSet) if (!excludeSet.contains(x)) newSet.add(x);
        return newSet;
    }

    /**
     * Returns every subsequence of the list with elements kept in their original order: 2^n lists,
     * including the empty one. The results for the tail come first, then the same lists with the
     * head prepended; e.g. [a, b] gives [], [b], [a], [a, b].
     */
    public static <E> List<List<E>> permutations(List<E> theList) {
        List<List<E>> results;
        if (theList.isEmpty()) {
            results = new LinkedList<List<E>>();
            results.add(new LinkedList<E>());
        } else {
            results = new LinkedList<List<E>>();
            E firstElement = theList.get(0);
            List<E> remainingElements = theList.subList(1, theList.size());
            List<List<E>> recursivePermutes =
                permutations(remainingElements);
            results.addAll(recursivePermutes);
            for (List<E> el : recursivePermutes) {
                List<E> permute = new LinkedList<E>(el);
                permute.add(0, firstElement);
                results.add(permute);
            }
        }
        return results;
    }

    /**
     * Starting from noneOf with the class lets an empty collection produce an empty set, which
     * EnumSet.copyOf cannot do for a plain collection.
     */
    public static <E extends Enum<E>> EnumSet<E> enumSetOf(Class<E> enumType, Collection<E> elements) {
        EnumSet<E> set = EnumSet.noneOf(enumType);
        set.addAll(elements);
        return set;
    }

    /**
     * Going through Float.toString rounds the float's shortest decimal form rather than its binary
     * value, using half up; e.g. 2.345f becomes 2.35 at two digits.
     */
    public static float roundTo(float val, int digits) {
        BigDecimal newBigDec = new BigDecimal(Float.toString(val));
        newBigDec = newBigDec.setScale(digits, BigDecimal.ROUND_HALF_UP);
        return newBigDec.floatValue();
    }
    
    public static boolean hasPermission(Context ctx, String perm) {
        return PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(ctx, perm);
    }
    
    /**
     * Stops at the first missing permission; with no permissions passed it returns true.
     */
    public static boolean hasAllPermissions(Context ctx, String...perms) {
        boolean hasPerm = true;
        for( String perm: perms) {
            hasPerm = hasPermission(ctx, perm);
            if( ! hasPerm ) {
                break;
            }
        }
        return hasPerm;
    }

    /**
     * An entry time of 0 always counts as expired. Otherwise the age must exceed the limit
     * strictly, so an entry exactly 1000 ms old with a 1000 ms limit is still valid.
     */
    public static boolean isExpired(long entryTimeMillis, long relExpirationTimeMillis) {
        return (entryTimeMillis == 0) ||
               (System.currentTimeMillis() - entryTimeMillis > relExpirationTimeMillis);
    }

    public static int compareFloats(float x, float y) {
        if (x < y) {
            return -1;
        } else if (x == y) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Also runs from the constructor during init. Rebuilds the formatter and labels under the
     * class lock, the same monitor the static synchronized getters use, so a reader never sees the
     * list half filled. Indexes are fixed and getFeetSymbol reads position 7, so entries must keep
     * their order.
     */
    @Override
    public final void onLanguageChanged(Resources resources) {
        final List<String> dest = labels;
        synchronized(CoreUtils.class) {
            
            decimalFormat = new DecimalFormat( "#0.00", DecimalFormatSymbols.getInstance( resources.getConfiguration().locale ));
            dest.clear();

            dest.add(0, null);
            dest.add(1, null);
            dest.add(2, resources.getString(R.string.bikes));
            dest.add(3, resources.getString(R.string.docks));
            dest.add(4, resources.getString( R.string.no_stations_in_group));
            dest.add(5, resources.getString( R.string.stations));
            dest.add(6, resources.getString( R.string.station_count));
            dest.add( 7, resources.getString( R.string.feet_symbol ));
            dest.add( 8, null );
        }
    }
    
    public static void logIllegalState(String errorTAG, Exception e) {
        Logger.logError( errorTAG, "Illegal State exception detected" + e.toString());
    }

    /**
     * Returns true only when Play services are available. With showDialog set, a user-resolvable
     * error shows a dialog that cannot be dismissed by an outside tap or back, and any other error
     * shows a toast and finishes the activity. Without showDialog nothing is shown.
     */
    public static boolean checkPlayServices( Activity activity, boolean showDialog) {
        final GoogleApiAvailability googleHelper = GoogleApiAvailability.getInstance();
        boolean playServicesPresent = false;
        final int resultCode = googleHelper.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (showDialog && googleHelper.isUserResolvableError(resultCode)) {
                Dialog errorDial = googleHelper.getErrorDialog(activity, resultCode, 9000);
                errorDial.setCanceledOnTouchOutside(false);
                errorDial.setCancelable(false);
                errorDial.show();
            } else if (showDialog) {
                Toast.makeText(activity, activity.getResources().getString(
                            R.string.error_user_must_install_google_play_services), Toast.LENGTH_LONG)
                     .show();

                activity.finish();
            }
        } else {
            playServicesPresent = true;
        }

        return playServicesPresent;
    }
    
}
