/*
 * Coordinates one search across three handlers: local data, Google Places and address geocoding.
 * Each handler runs on its own HandlerThread. search() builds one request from the current
 * listener, location, bounds and radius. It then queues that request on each handler willing to
 * take it, reusing a handler's thread while the thread is alive. Results come back through a
 * ResultHandler on the thread that built the controller. A handler's thread quits itself when it
 * sits idle, and onSearchFinished then forgets that handler, so the next search starts a fresh
 * thread. The synchronized methods share this object's lock with SearchHandler's quit check.
 */
package com.norvovio.core.unifiedsearch.search;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.places.data.PlaceHtmlAttribution;
import com.norvovio.core.unifiedsearch.ui.UnifiedSearchState;
import com.norvovio.core.util.WLGeoUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

public class SearchController implements SearchHandler.SearchCallback {
    public enum ResultType {
        ADDRESS,
        PLACE,
        STATION,
        RECENT_SEARCH,
        FAVORITE_PLACE,
        POI
    }

    public interface SearchListener {
        void onResults(boolean success, String query,List<?> results,
                       ResultType resultType,
                       List<PlaceHtmlAttribution> attributions);
    }

    CoreApplication app;

    /**
     * Assigned by UnifiedSearchController and not read in this class.
     */
    UnifiedSearchState resultSink;

    private Handler resultHandler;

    /**
     * A null field means there is no live thread for that kind of search.
     */
    private SearchHandler localHandler;
    private SearchHandler placesHandler;
    private SearchHandler addressHandler;

    /**
     * DO_SEARCH_SIG and RESULT_SIG share the value 1 but go to different handlers (search handlers
     * versus resultHandler), so they never clash.
     */
    protected final static int DO_SEARCH_SIG = 1;
    protected final static int QUIT_SIG = 2;
    protected final static int RESULT_SIG = 1;

    private SearchListener listener;
    private LatLngBounds bounds;
    private LatLng location;
    private int searchRadius;

    public SearchController(){
        // The thread that constructs the controller must have a Looper, and results are delivered
        // on it.
        resultHandler = new ResultHandler();
        // Until setLocation is called the radius is 100000. Since that is at least 20000, address
        // search uses the request bounds.
        searchRadius = SearchHandler.defaultRadius;
    }

    public void cancel(){
        cancelAll();
    }

    public synchronized void search(String query){
        // The request captures the current settings, so changing the listener or location later
        // does not affect searches already queued. All three handlers share the same request
        // object.
        SearchRequest request = new SearchRequest(app, listener, query, searchRadius, location, bounds);
        localHandler = runSearch(0, localHandler, request);
        placesHandler = runSearch(1, placesHandler, request);
        addressHandler = runSearch(2, addressHandler, request);
    }

    /**
     * index selects the handler kind (0 local, 1 places, 2 address). The method returns the
     * handler to keep, or null when the handler refused the request.
     */
    final public SearchHandler runSearch(int index, SearchHandler oldHandler, SearchRequest request){
        SearchHandler handler;
        if(oldHandler == null) {
            HandlerThread thread = new HandlerThread("UnifiedSearchController-" + index, Thread.MAX_PRIORITY);
            thread.start();
            handler = createHandler(index, thread);
        }else
            handler = oldHandler;

        if(!handler.canHandle(request)) {
            // A freshly started thread without a search would never be stopped otherwise
            if(oldHandler == null)
                handler.getLooper().quit();
            handler = null;
        }
        else {
            Message msg = handler.obtainMessage(DO_SEARCH_SIG);
            SearchMessage searchMsg = new SearchMessage();
            searchMsg.request = request;
            msg.obj = searchMsg;
            // Dropping any queued search means only the newest query runs. For example, if "ab"
            // has not started before "abc" arrives, only "abc" is searched. Dropping QUIT_SIG
            // keeps the thread alive for this search.
            handler.removeMessages(DO_SEARCH_SIG);
            handler.removeMessages(QUIT_SIG);
            handler.sendMessage(msg);
        }

        return handler;
    }

    synchronized public boolean isSearching(){
        return (localHandler != null && localHandler.isSearching()) ||
                (placesHandler != null && placesHandler.isSearching()) ||
                (addressHandler != null && addressHandler.isSearching());
    }

    /**
     * Any other index returns null.
     */
    private SearchHandler createHandler(int index, HandlerThread thread){
        SearchHandler handler = null;
        switch(index) {
            case 0:
                handler = new LocalSearchHandler(thread.getLooper(), resultHandler, this);
                break;
            case 1:
                handler = new PlacesSearchHandler(thread.getLooper(), resultHandler, this);
                break;
            case 2:
                handler = new AddressSearchHandler(thread.getLooper(), resultHandler, this);
                break;
        }

        return handler;
    }

    /**
     * Only queued searches are removed, so a search already running still posts its results.
     * Because the fields are nulled, the next search creates new threads.
     */
    synchronized private void cancelAll(){
        cancelMessages(localHandler);
        localHandler = null;
        cancelMessages(addressHandler);
        addressHandler = null;
        cancelMessages(placesHandler);
        placesHandler = null;
    }

    private void cancelMessages(SearchHandler handler){
        if(handler != null)
            handler.removeMessages(DO_SEARCH_SIG);
    }

    @Override
    public synchronized void onSearchFinished(SearchHandler handler){
        if(handler == localHandler)
            localHandler = null;

        if(handler == addressHandler)
            addressHandler = null;

        if(handler == placesHandler)
            placesHandler = null;
    }

    public void setListener(SearchListener cb){
        this.listener = cb;
    }

    public void setLocation(LatLng location, LatLngBounds bounds){
        this.bounds = bounds;
        this.location = location;
        // Both arguments must be non-null. The radius is the distance from location to bounds.northeast,
        // truncated to int. A value of 20000 or more makes address search use these bounds.
        searchRadius = (int)WLGeoUtils.distanceBetween(new LatLng(this.location.latitude, this.location.longitude), this.bounds.northeast);
    }
}
