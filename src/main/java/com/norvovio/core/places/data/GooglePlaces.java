/*
 * Client for the Places web service, covering nearby search, place details, and conversion of
 * predictions into places. search runs on the caller's thread: it builds a query URL from the
 * configured base URI and API key, reads the JSON with Gson, and turns the status into a
 * PlacesSearchResult or a CoreException. details instead queues the place on a background
 * HandlerThread owned by a lazily created DetailsFetcher. That fetcher attaches a
 * PlacesDetailsResult and posts the place back to the thread that created it, where the registered
 * callback receives it.
 */
package com.norvovio.core.places.data;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.norvovio.core.CoreException;
import com.norvovio.core.R;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.norvovio.core.util.NetworkUtils;
import com.norvovio.core.util.WLGeoUtils;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

public class GooglePlaces {
    
    public static final String TAG                 = "GooglePlaces";
    /**
     * Bounds applied by fixRadius.
     */
    private static final int   MAX_RADIUS_IN_METERS = 50000;
    private static final int   MIN_RADIUS_IN_METERS = 100;
                                                                
    private static final String       SEARCH_PATH               = "/maps/api/place/nearbysearch/json";
    private static final String       AUTOCOMPLETE_PATH         = "/maps/api/place/autocomplete/json";
    private static final String       DETAILS_PATH              = "/maps/api/place/details/json";
    /**
     * Query parameter names; the URL builders append each value after "=" and join the pairs with
     * "&".
     */
    private static final String		  LOCATION_PARM	   = "location";
    private static final String		  RADIUS_PARM = "radius";
    private static final String		  TYPE_PARM = "types";
    private static final String 	  INPUT_PARM = "input";
    private static final String       KEYWORD_PARM = "keyword";
    private static final String       REFERENCE_PARM = "reference";
    private static final String       LANGUAGE_PARM = "language";
    private static final String       API_KEY_PARM = "key";
    private static final String       SENSOR_PARM_WITH_VALUE = "sensor=true";
    private final Context              mAppCtx;
    private final WLGeoUtils mGeoUtils;
    private final String              mApiKey;
    /**
     * Scheme, host, port and any leading path of the web service, e.g. "https://maps.googleapis.com".
     */
    private final URI                 mBaseUri;
    /**
     * Both fields are guarded by this object's monitor. mFetcher is created by the first details
     * call and dropped by clearPendingDetailRequests.
     */
    private PlaceDetailLoadCallback mCallback;
    private DetailsFetcher mFetcher;
    
    /**
     * Receives the same Place instance that was passed to details, now carrying its details
     * result, on the thread whose Handler belongs to the fetcher.
     */
    public interface PlaceDetailLoadCallback {
        void onPlaceDetails(Place place);
    }
    
    /**
     * The key and base URL are read from string resources once; a base URL that URI.create cannot
     * parse throws IllegalArgumentException here.
     */
    public GooglePlaces(Context ctx, WLGeoUtils geo) {
        mApiKey = ctx.getResources().getString(R.string.google_apis_key);
        mBaseUri = URI.create(ctx.getResources().getString(R.string.google_maps_api_base_url));
        mAppCtx = ctx;
        mGeoUtils = geo;
    }
    
    /**
     * For example, 0 or -5 becomes 100, and 75000 becomes 50000. Values from 1 to 50000 pass
     * through unchanged, so a radius of 1 to 99 is kept.
     */
    private static int fixRadius(int radius) {
        if (radius <= 0) {
            radius = MIN_RADIUS_IN_METERS;
        } else if (radius > MAX_RADIUS_IN_METERS) {
            radius = MAX_RADIUS_IN_METERS;
        }
        return radius;
    }
    
    /**
     * Drops queued detail requests and schedules the worker to quit. A request that is already
     * running still finishes and publishes. The next details call builds a new fetcher and a new
     * thread.
     */
    public synchronized void clearPendingDetailRequests() {
        if (mFetcher != null) {
            mFetcher.clearPendingDetailRequests();
            mFetcher = null;
        }
    }
    
    /**
     * Blocks on network I/O, so it must not run on the main thread. Every failure leaves as a
     * CoreException, which is declared so callers can catch it.
     */
    @SneakyThrows
    public PlacesSearchResult search(String search, String categories, double latitude, double longitude,
            int radius) throws CoreException {
        radius = fixRadius(radius);
        
        
        // An offline device fails at once with the network-unavailable message, without opening a
        // connection.
        if (!NetworkUtils.isNetworkConnected(mAppCtx)) {
            throw new CoreException(R.string.GENERIC_NETWORK_ERROR_NETWORK_UNAVAILABLE);
        } else {
            try {
                URL searchUrl = buildSearchUrl(SEARCH_PATH, search, categories, latitude, longitude, radius, CoreUtils.getLanguageCode(mAppCtx));
                return executeSearchRequest(searchUrl);
            } catch(CoreException e) {
                throw e;
            } catch (Exception e) {
                Logger.logWarning("Failed to perform google places search", e);
                throw new CoreException(R.string.error_failed_to_perform_places_search);
            }
        }
    }
    
    /**
     * Builds one place per prediction, with only its description as the name and its types. No
     * index, location, reference or status is set here. A null list throws NullPointerException.
     */
    public static PlacesSearchResult convertPredictionToList(List<PredictionsResponse> predictions) {
        PlacesSearchResult rs = new PlacesSearchResult();
        List<Place> places = new ArrayList<Place>();
        for(PredictionsResponse response: predictions) {
            Place place = new Place();
            place.setName(response.getDescription());
            place.setTypes(response.getTypes());
            places.add(place);
        }

        rs.setPlaces(places);

        return rs;
    }
    
    /**
     * Shares a lock with publishResult, so once the callback is replaced or cleared here, the old
     * one is not invoked for later results.
     */
    public void setPlaceDetailLoadCallback(PlaceDetailLoadCallback callback) {
        synchronized(this) {
            mCallback = callback;
        }
    }
    
    /**
     * Runs on the result Handler's thread, and the callback is invoked while this object's lock is
     * held. A callback must not wait on another thread that needs the lock, such as one calling
     * details.
     */
    private void publishResult(Place place) {
        synchronized(this) {
            if (mCallback != null) {
                mCallback.onPlaceDetails(place);
            }
        }
    }
    
    /**
     * Returns at once; the details arrive later through the callback.
     */
    public void details(Place place) {
        getFetcher().get(place);
    }
    
    private DetailsFetcher getFetcher() {
        synchronized(this) {
            if (mFetcher == null) {
                mFetcher = new DetailsFetcher();
            }
            return mFetcher;
        }
    }
    
    /**
     * Runs on the worker thread. A failure while building the URL or reading the response becomes
     * a LOCAL_ERROR result, so the place always gets a details object before it is published.
     */
    private void fetchDetails(Place place) {
        PlacesDetailsResult details = null;
        try {
            URL detailsUrl = buildDetailsUrl(place.getReference(), CoreUtils.getLanguageCode(mAppCtx));
            details = executeDetailsRequest(detailsUrl);
        } catch (Exception e) {
            Logger.logWarning("Failed to perform google places details request", e);
            details = fillInDetails(null);
        }
        
        place.setDetailsResult(details);
    }
    
    /**
     * Parses the body as PlacesSearchResponseV2 and converts its predictions with
     * convertPredictionToList. An empty body, which Gson returns as null, raises the generic
     * search error.
     */
    private PlacesSearchResult executeAutoCompleteRequest(URL url) throws CoreException, IOException {
        InputStream is = null;
        PlacesSearchResponseV2 response = null;
        try {
            URLConnection c = FileUtils.openConnection(url);
            is = c.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            Gson gson = new Gson();
            response = gson.fromJson(reader, PlacesSearchResponseV2.class);
            if (response == null) {
                throw new CoreException(R.string.error_failed_to_perform_places_search);
            }
        } finally {
            // The stream is closed even when parsing throws, and the conversion below runs only
            // after it is closed.
            FileUtils.closeQuietly(is);
        }

        PlacesSearchResult results = GooglePlaces.convertPredictionToList(response.getPredictions());
        results.setPlaces(results.getPlaces());
        return results;
    }
    
    private PlacesSearchResult executeSearchRequest(URL url) throws CoreException, IOException {
        InputStream is = null;
        PlacesSearchResult results = null;
        try {
            URLConnection c = FileUtils.openConnection(url);
            is = c.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            Gson gson = new Gson();
            PlacesSearchResponse response = gson.fromJson(reader, PlacesSearchResponse.class);
            // Gson yields null for an empty body. A non-null response still goes through the
            // status check in fillInSearchResults, which may throw.
            if (response != null) {
                results = fillInSearchResults(response);
            } else {
                throw new CoreException(R.string.error_failed_to_perform_places_search);
            }
        } finally {
            FileUtils.closeQuietly(is);
        }

        return results;
    }
    
    /**
     * Maps the service status. OK and ZERO_RESULTS produce a result with attributions and places.
     * OVER_QUERY_LIMIT throws its own message, and every other status throws the generic search
     * error.
     */
    private PlacesSearchResult fillInSearchResults(PlacesSearchResponse response) throws CoreException {
        PlacesSearchResult results = new PlacesSearchResult();
        PlacesResponseStatus status = response.getStatusEnum();
        results.setStatus(status);
        if ((status == PlacesResponseStatus.OK) || (status == PlacesResponseStatus.ZERO_RESULTS)) {
            String[] htmlAttributions = response.getHtmlAttributions();
            List<Place> places = response.getResults();
            
            if (htmlAttributions == null) {
                results.setHtmlAttributions(Collections.<PlaceHtmlAttribution> emptyList());
            } else {
                results.setHtmlAttributions(parseAttributions(htmlAttributions));
            }
            // Missing lists become empty, immutable lists, so callers can iterate without null
            // checks. Places that are present are numbered from 1 in response order.
            if (places != null) {
                setIndexes(places);
            } else {
                places = Collections.<Place> emptyList();
            }
            results.setPlaces(places);
        } else if (status == PlacesResponseStatus.OVER_QUERY_LIMIT) {
            throw new CoreException(R.string.error_places_search_over_query_limit);
        } else {
            throw new CoreException(R.string.error_failed_to_perform_places_search);
        }
        return results;
    }
    
    /**
     * Splits each attribution of the form lead<a href="url">name</a> into display text lead+name
     * and the url. For example, "By <a href=\"u\">N</a>" gives text "By N" and url "u". Entries
     * with no tag or with an incomplete link are skipped.
     */
    private List<PlaceHtmlAttribution> parseAttributions(String[] attrs) {
        List<PlaceHtmlAttribution> results = Collections.<PlaceHtmlAttribution> emptyList();
        try {
            if (attrs != null) {
                results = new ArrayList<PlaceHtmlAttribution>(attrs.length);
                
                for (String attr : attrs) {
                    // Index of the first '<'; the text before it becomes the lead.
                    int openTagEnd = attr.indexOf('<');
                    String lead = null;
                    String url = null;
                    String name = null;
                    
                    if (openTagEnd > -1) {
                        lead = attr.substring(0, openTagEnd);
                        int urlStart = attr.indexOf("href=\"");
                        if ((urlStart > -1) && ((urlStart += "href=\"".length()) < attr.length())) {
                            // If the closing quote and bracket are absent, urlEnd is -1 and
                            // substring throws. The outer catch then returns an empty list for the
                            // whole array, not just for this entry.
                            int urlEnd = attr.indexOf("\">", urlStart);
                            url = attr.substring(urlStart, urlEnd);
                            int nameStart = urlEnd + "\">".length();
                            // urlEnd is reused here to hold the start of the closing anchor tag.
                            if ((nameStart < attr.length()) && ((urlEnd = attr.indexOf("</a>", nameStart)) > -1)) {
                                name = attr.substring(nameStart, urlEnd);
                            }
                        }
                    }
                    
                    if ((lead != null) && (url != null) && (name != null)) {
                        results.add(new PlaceHtmlAttribution(lead + name, url));
                    }
                }
            }
        } catch (Exception e) {
            results = Collections.<PlaceHtmlAttribution> emptyList();
        }
        return results;
    }
    
    /**
     * Assigns 1-based positions in list order; NumberComparator sorts by these.
     */
    private void setIndexes(List<Place> places) {
        int index = 1;
        for (Place place : places) {
            place.setIndex(index++);
        }
    }
    
    /**
     * Connection and parse errors are caught, and both those errors and an empty body that Gson
     * returns as null become a LOCAL_ERROR result through fillInDetails(null).
     */
    private PlacesDetailsResult executeDetailsRequest(URL url) {
        InputStream is = null;
        PlacesDetailsResponse response = null;
        try {
            URLConnection c = FileUtils.openConnection(url);
            is = c.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            Gson gson = new Gson();
            response = gson.fromJson(reader, PlacesDetailsResponse.class);
        } catch (Exception e) {
            return fillInDetails(null);
        } finally {
            FileUtils.closeQuietly(is);
        }
        
        return fillInDetails(response);
    }
    
    /**
     * A null response stands for a local failure. On OK or ZERO_RESULTS, the detail and
     * attributions are copied. For any other status, only a localized error message is set: the
     * over-query-limit text for that status, and the generic details text for the rest.
     */
    private PlacesDetailsResult fillInDetails(PlacesDetailsResponse response) {
        PlacesDetailsResult details = new PlacesDetailsResult();
        PlacesResponseStatus status = (response == null) ? PlacesResponseStatus.LOCAL_ERROR : response.getStatusEnum();
        details.setStatus(status);
        if ((status == PlacesResponseStatus.OK) || (status == PlacesResponseStatus.ZERO_RESULTS)) {
            details.setDetail(response.getResult());
            details.setHtmlAttributions(parseAttributions(response.getHtmlAttributions()));
        } else {
            details.setErrorMessage(mAppCtx.getResources().getString(
                    (status == PlacesResponseStatus.OVER_QUERY_LIMIT) ? R.string.error_places_search_over_query_limit
                            : R.string.error_failed_to_perform_places_details_request));
        }
        return details;
    }
    
    /**
     * Values are appended without encoding and left to the URI constructor in buildUrl to quote.
     */
    private URL buildAutocompleteUrl(String path, String searchString, String categories, double latitude, double longitude,
            int radius, String lang) throws MalformedURLException, URISyntaxException {
        StringBuilder query = new StringBuilder(160)
                                                           .append(LOCATION_PARM).append("=").append(latitude).append(",").append(longitude)
                                                           .append("&")
                                                           .append(RADIUS_PARM).append("=").append(radius)
                                                           .append("&")
                                                           .append(INPUT_PARM).append("=").append(searchString)
                                                           .append("&")
                                                           .append(TYPE_PARM).append("=").append(categories)
                                                           .append("&")
                                                           .append(SENSOR_PARM_WITH_VALUE)
                                                           .append("&")
                                                           .append(LANGUAGE_PARM).append("=").append(lang)
                                                           .append("&")
                                                           .append(API_KEY_PARM).append("=").append(mApiKey);
        return buildUrl(path, query.toString());
    }

    /**
     * The keyword and types are form-encoded; a null keyword or types is sent as the text "null".
     */
    private URL buildSearchUrl(String path,
                               String searchString,
                               String categories,
                               double latitude,
                               double longitude,
                               int radius,
                               String lang) throws MalformedURLException, URISyntaxException {
        // Coordinates are appended with Double.toString, so the decimal separator is always '.',
        // as in 51.5,-0.12. The language and key are appended as they are.
        StringBuilder query = new StringBuilder(160)
                                    .append(LOCATION_PARM).append("=").append(latitude).append(",").append(longitude)
                                    .append("&")
                                    .append(RADIUS_PARM).append("=").append(radius)
                                    .append("&")
                                    .append(KEYWORD_PARM).append("=").append(encodeQueryValue(searchString))
                                    .append("&")
                                    .append(TYPE_PARM).append("=").append(encodeQueryValue(categories))
                                    .append("&")
                                    .append(SENSOR_PARM_WITH_VALUE)
                                    .append("&")
                                    .append(LANGUAGE_PARM).append("=").append(lang)
                                    .append("&")
                                    .append(API_KEY_PARM).append("=").append(mApiKey);
        // The query is attached after the URI is built, so the form-encoded values are not encoded
        // a second time. A null query gives buildUrl no '?' of its own.
        return new URL(buildUrl(path, null).toString() + "?" + query);
    }
    
    /**
     * String.valueOf turns null into "null" before encoding, and spaces become '+', so "coffee
     * shop" becomes "coffee+shop". Every Java platform supports UTF-8, so the catch is not reached
     * in practice.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    
    /**
     * The reference is appended without encoding, so the URI constructor in buildUrl quotes any
     * characters that are illegal in a query.
     */
    private URL buildDetailsUrl(String reference, String lang) throws MalformedURLException, URISyntaxException {
        StringBuilder query = new StringBuilder(300)
                                                          .append(REFERENCE_PARM).append("=").append(reference)
                                                          .append("&")
                                                          .append(SENSOR_PARM_WITH_VALUE)
                                                          .append("&")
                                                          .append(LANGUAGE_PARM).append("=").append(lang)
                                                          .append("&")
                                                          .append(API_KEY_PARM).append("=").append(mApiKey);
        return buildUrl(DETAILS_PATH, query.toString());
    }

    /**
     * The service path is appended to the base URL's path. The multi-argument URI constructor
     * percent-encodes characters that are illegal in a query, such as spaces.
     */
    private URL buildUrl(String path, String query) throws MalformedURLException, URISyntaxException {
        // A trailing slash is dropped because every service path starts with '/'. For example,
        // base path "/api/" plus SEARCH_PATH gives "/api/maps/api/place/nearbysearch/json".
        String basePath = mBaseUri.getPath() == null ? "" : mBaseUri.getPath();
        if (basePath.endsWith("/")) {
            basePath = basePath.substring(0, basePath.length() - 1);
        }
        // getPort returns -1 when the base URL names no port, and the URI constructor treats -1 as
        // no port.
        return new URI(mBaseUri.getScheme(), null, mBaseUri.getHost(), mBaseUri.getPort(), basePath + path, query, null).toURL();
    }
    
    /**
     * Serializes detail requests on one background thread. get starts the thread on demand and
     * queues the place. After each download, a finish message is scheduled two seconds out, and
     * the thread quits only if no download is queued when it fires. mLock guards mThreadHandler
     * across the calling thread and the worker thread.
     */
    private class DetailsFetcher {
        
        private static final String       THREAD_NAME = "PlacesDetailsFetcher";
        private static final int          DOWNLOAD_TOKEN = -791613427;
        private static final int          FINISH_TOKEN = -559038737; 

        private final Object        mLock = new Object();
        private Handler              mThreadHandler;
        private Handler              mResultHandler;
        
        public DetailsFetcher() {
            // Created on the thread that first calls details, so results are delivered on that
            // thread's looper. That thread needs a Looper, or the Handler constructor throws.
            mResultHandler = new ResultsHandler();
        }

        public final void get(Place place) {
            synchronized (mLock) {
                if (mThreadHandler == null) {
                    HandlerThread t = new HandlerThread(THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
                    t.start();
                    mThreadHandler = new RequestHandler(t.getLooper());
                }
                
                Message msg = mThreadHandler.obtainMessage(DOWNLOAD_TOKEN);
                msg.obj = place;

                // Any scheduled finish is cancelled because a new request is now pending. Requests
                // are queued with no delay, behind earlier ones in arrival order.
                mThreadHandler.removeMessages(FINISH_TOKEN);
                mThreadHandler.sendMessageDelayed(msg, 0);
            }
        }
        
        public final void clearPendingDetailRequests() {
            synchronized (mLock) {
                if (mThreadHandler != null) {
                    // Downloads that are queued but not started are dropped, and their places
                    // never receive a result or a callback.
                    mThreadHandler.removeMessages(DOWNLOAD_TOKEN);
                    
                    //Make sure a FINISH_TOKEN is queued so the worker thread quits.
                    if (!mThreadHandler.hasMessages(FINISH_TOKEN)) {
                        Message complete = mThreadHandler.obtainMessage(FINISH_TOKEN);
                        // The thread quits two seconds later unless a new request arrives first,
                        // since get removes pending finish messages.
                        mThreadHandler.sendMessageDelayed(complete, 2000);
                    }
                }
            }
        }
        
        private class ResultsHandler extends Handler {
            @Override
            public void handleMessage(Message message) {
                Place place = (Place)message.obj;
                publishResult(place);
            }
        }
        
        private class RequestHandler extends Handler {
            
            public RequestHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message message) {
                switch(message.what) {
                    case DOWNLOAD_TOKEN: {
                        Place place = (Place)message.obj;
                        // The blocking network work happens here on the worker thread, and then
                        // the place is handed to the result handler.
                        fetchDetails(place);
                        Message complete = mResultHandler.obtainMessage(DOWNLOAD_TOKEN);
                        complete.obj = place;
                        complete.sendToTarget();
                        
                        // A finish is scheduled after every download, so several can be queued at
                        // once; each one re-checks for pending downloads before quitting.
                        synchronized(mLock) {
                            if (mThreadHandler != null) {
                                complete = mThreadHandler.obtainMessage(FINISH_TOKEN);
                                mThreadHandler.sendMessageDelayed(complete, 2000);
                            }
                        }
                    }
                    break;
                    
                    case FINISH_TOKEN: {
                        synchronized(mLock) {
                            // The thread quits only when no download is waiting. Clearing
                            // mThreadHandler under the lock makes the next get start a fresh
                            // thread instead of posting to a looper that has quit.
                            if ((mThreadHandler != null) && !mThreadHandler.hasMessages(DOWNLOAD_TOKEN)) {
                                mThreadHandler.getLooper().quit();
                                mThreadHandler = null;
                            }
                        }
                    }
                    break;
                }
            }
        }
    }
}
