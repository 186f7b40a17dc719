/*
 * Runs one directions search off the UI thread and passes the outcome to a listener that can be
 * detached and attached again. doInBackground calls the directions search and records either
 * success or the CoreException error code, then packs both into a SearchResult. onPostExecute
 * passes that result to deliverResult, which marks the task finished. A listener set after that
 * point gets the stored result straight away.
 */
package com.norvovio.core.directions.search;

import android.os.AsyncTask;

import com.norvovio.core.CoreApplication;
import com.norvovio.core.CoreException;
import com.norvovio.core.directions.SearchDirectionsResponse;
import com.norvovio.core.stations.ui.SearchDirectionsRequest;
import com.norvovio.core.util.Logger;

public class DirectionsSearchTask extends AsyncTask<Void, Void, Void> {

    public static interface ResultListener {
        void onResult(SearchResult result);
    }

    private volatile ResultListener listener;
    private boolean finished = false;
    private boolean succeeded = false;
    private int errorCode = 0;
    private SearchResult searchResult;
    private SearchDirectionsResponse result;

    private final CoreApplication app;
    private final SearchDirectionsRequest request;

    public DirectionsSearchTask(CoreApplication app, SearchDirectionsRequest request, ResultListener listener) {
        this.request = request;
        this.listener = listener;
        this.app = app;
    }

    /**
     * Detach listener from the task so it won't receive any callback
     */
    public void detachListener() {
        listener = null;
    }

    /**
     * Set listener for the task result
     */
    public void setListener(ResultListener listener) {
        this.listener = listener;

        // When the task has already finished, the new listener is served from the stored result at
        // once; on a cancelled task nothing is delivered to it.
        if(finished) {
            deliverResult(null);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            result = app.getGeoUtils().getDirectionsSearch().searchDirections(request);
            succeeded = true;
        } catch (CoreException e) {
            errorCode = e.getErrorCode();
        }

        // result is still null here when the search threw.
        Logger.logInfo("PlacesSearch.run mPlaces: " + result);

        // Built after both branches, so a failed search gives succeeded false, a null response and
        // the exception's error code, while a success keeps error code 0.
        searchResult = new SearchResult(succeeded, result, errorCode);
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        deliverResult(aVoid);
    }

    protected void deliverResult(Void aVoid) {
        // Taking the volatile field into a local and clearing it means each attached listener is
        // called at most once, even if deliverResult runs again later.
        ResultListener clone = listener;
        listener = null;

        // A cancelled task drops the result, but it is still marked finished below.
        if(clone != null && !isCancelled()) {
            clone.onResult(searchResult);
        }

        finished = true;
    }
}
