/*
 * Base for a search that runs on its own Looper thread. A DO_SEARCH_SIG message runs
 * performSearch, and subclasses report through sendResponse, which posts a RESULT_SIG message to
 * the response handler. After each search a quit message is scheduled; if no new search has been
 * queued when it arrives, the looper stops and the controller is told through its callback. The
 * searching flag tracks whether a search is under way, and callers may read it from other threads.
 */
package com.norvovio.core.unifiedsearch.search;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norvovio.core.places.data.PlaceHtmlAttribution;
import com.norvovio.core.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SearchHandler extends Handler {
    public interface SearchCallback {
        void onSearchFinished(SearchHandler handler);
    }

    /**
     * Shared distance limit in metres. It is static, so changing it affects every handler and any
     * controller created afterwards.
     */
    public static int defaultRadius = 100000;

    final String tag = "SearchHandler";
    private final Handler responseHandler;
    private final SearchCallback callback;
    /**
     * Atomic because isSearching is read from other threads while this handler's thread writes it.
     */
    private final AtomicBoolean searching;

    public SearchHandler(Looper looper, Handler responseHandler, SearchCallback cb){
        super(looper);
        this.responseHandler = responseHandler;
        callback = cb;
        searching = new AtomicBoolean(false);
    }

    @Override
    public void handleMessage(Message msg){
        int what = msg.what;
        // Locks on the callback, which is the controller, whose search() runs under the same lock.
        // This means no search can be queued between the hasMessages check and the quit.
        synchronized (callback){
            // Stop the thread once no further search is pending
            if(what == SearchController.QUIT_SIG) {
                // If a search is already queued, the quit is ignored and the thread stays alive to
                // run it.
                if(!hasMessages(SearchController.DO_SEARCH_SIG)) {
                    searching.set(false);
                    getLooper().quit();
                    callback.onSearchFinished(this);
                }
                return;
            }
        }

        searching.set(true);
        SearchMessage searchMsg = (SearchMessage) msg.obj;
        try {
            performSearch(searchMsg.request);
        } catch (Exception e) {
            Logger.logInfo(tag, "Error creating search thread", e);
            sendResponse(false, searchMsg.request, Collections.emptyList(), null, null);
        }

        // The thread lingers 15 s after each search. A new search within that time removes this
        // quit in runSearch and reuses the thread.
        sendMessageDelayed(this.obtainMessage(SearchController.QUIT_SIG), 15000);
    }

    public boolean isSearching(){
        return searching.get();
    }

    protected void sendResponse(boolean success, SearchRequest request, List<?> results,
                                SearchController.ResultType resultType,
                                List<PlaceHtmlAttribution> attributions){
        // Cleared on the first response, even for handlers that send more than one per request.
        searching.set(false);
        SearchResponse response = new SearchResponse(success, results, resultType, attributions);
        Logger.logWarning(tag, "sendResponse IN, request: " + request + " response: " + response);
        Message m = responseHandler.obtainMessage(SearchController.RESULT_SIG);
        SearchMessage msg = new SearchMessage();
        msg.request = request;
        msg.response = response;
        m.obj = msg;
        m.sendToTarget();
    }

    abstract void performSearch(SearchRequest request);
    abstract boolean canHandle(SearchRequest request);

    /**
     * The length is counted in UTF-16 chars, so a minimum of 3 means three chars.
     */
    protected boolean isQueryLongEnough(SearchRequest request, int minLength){
        int len = request.query.length();
        return len >= minLength;
    }
}
