/*
 * Receives result messages from the search threads and passes each one to the listener stored in
 * its request, along with the request's query. Because Handler's no-argument constructor binds to
 * the looper of the constructing thread, callbacks run on that thread.
 */
package com.norvovio.core.unifiedsearch.search;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

@SuppressLint("HandlerLeak")
class ResultHandler extends Handler {
    @Override
    public void handleMessage(Message msg){
        SearchMessage response = (SearchMessage) msg.obj;
        response.request.listener.onResults(response.response.success, response.request.query, response.response.results,
                response.response.resultType, response.response.attributions);
    }
}
