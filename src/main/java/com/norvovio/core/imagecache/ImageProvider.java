/*
 * Loads images off the calling thread and hands results back on the thread that first called
 * loadImage. loadImage wraps each call in an ImageRequest and passes it to RequestQueue, which
 * posts it to a background HandlerThread that starts on first use. The worker runs fetchBitmap,
 * stores the bitmap on the request and posts it to DeliveryHandler, which calls deliver. Once its
 * queue has no execute messages, the worker schedules its own shutdown 5 seconds later, and the
 * next enqueue starts a fresh thread. getBitmap runs the same fetch synchronously on the caller's
 * thread.
 */
package com.norvovio.core.imagecache;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.norvovio.core.util.Logger;

/**
 * Context is used only for fetching cache manager.
 *
 */
public class ImageProvider {

    private RequestQueue queue = null;
    private final Object lock = new Object();
    private static int requestCount = 0;
    private final Context context;
    
    private static class PendingRequest {
        public final ImageRequest request;
        /**
         * Holds the requested size that fetchBitmap passes on, despite the field name.
         */
        public final ImageSize callback;
        public final boolean skipRefresh;

        PendingRequest(ImageRequest request, ImageSize callback, boolean skipRefresh) {
            this.request = request;
            this.callback = callback;
            this.skipRefresh = skipRefresh;
        }
    }

    private class RequestQueue {
        private final Object queueLock = new Object();
        private Handler workerHandler;
        /**
         * Created with the no-argument Handler constructor, so it is bound to the Looper of the
         * thread that builds the queue. That thread, the first caller of loadImage, must have a
         * Looper.
         */
        private Handler deliveryHandler = new DeliveryHandler();

        @SuppressLint("HandlerLeak")
        private class DeliveryHandler extends Handler {

            @Override
            public void handleMessage(Message msg) {
                final PendingRequest pending = (PendingRequest) msg.obj;
                pending.request.deliver();
            }

        }

        @SuppressLint("HandlerLeak")
        private class RequestHandler extends Handler {
            public RequestHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {

                final int msgType = msg.what;
                Logger.logWarning("ImageProvider", "RequestHandler got message type: " + msgType);

                switch (msgType) {

                    case ImageProviderMessageCodes.MSG_EXECUTE_REQUEST:
                        final PendingRequest pending = (PendingRequest) msg.obj;
                        // Runs on the worker thread and may block on disk or network I/O inside
                        // ImageCacheManager.
                        pending.request.bitmap = fetchBitmap(pending.request.url, pending.callback,
                                pending.skipRefresh);
                        // The bitmap is stored on the request before this message is posted, so
                        // deliver reads the finished result.
                        final Message doneMsg = deliveryHandler.obtainMessage(msgType);
                        doneMsg.obj = pending;
                        doneMsg.sendToTarget();

                        synchronized (queueLock) {
                            if (workerHandler != null) {
                                // A shutdown is scheduled only when no further execute messages
                                // are waiting, so a backlog keeps the thread alive.
                                if (!workerHandler
                                        .hasMessages(ImageProviderMessageCodes.MSG_EXECUTE_REQUEST)) {
                                    final Message killMsg = workerHandler
                                            .obtainMessage(ImageProviderMessageCodes.HDL_MSG_DIE);
                                    workerHandler.sendMessageDelayed(killMsg, 5000);
                                }
                            }
                        }

                        break;

                    case ImageProviderMessageCodes.HDL_MSG_DIE:
                        synchronized (queueLock) {
                            // Rechecked because a request may have arrived during the delay.
                            // Because enqueue also holds queueLock, it either finds a live handler
                            // and cancels this message, or finds null and starts a new thread.
                            if (workerHandler != null && !workerHandler
                                    .hasMessages(ImageProviderMessageCodes.MSG_EXECUTE_REQUEST)) {
                                workerHandler.getLooper().quit();
                                // Cleared so the next enqueue creates a new worker thread instead
                                // of posting to a stopped Looper.
                                workerHandler = null;
                            }
                        }

                        break;
                }
            }
        }

        public RequestQueue() {
        }

        public final void enqueue(ImageRequest request, ImageSize callback, boolean skipRefresh) {
            synchronized (queueLock) {
                if (workerHandler == null) {
                    final HandlerThread workerThread = new HandlerThread("ImageProviderRequestExecutor",
                            Process.THREAD_PRIORITY_BACKGROUND);
                    workerThread.start();
                    workerHandler = new RequestHandler(workerThread.getLooper());
                }

                final Message msg = workerHandler
                        .obtainMessage(ImageProviderMessageCodes.MSG_EXECUTE_REQUEST);
                msg.obj = new PendingRequest(request, callback, skipRefresh);
                // Cancels any shutdown scheduled by an earlier request so the worker survives to
                // run this one.
                workerHandler.removeMessages(ImageProviderMessageCodes.HDL_MSG_DIE);
                workerHandler.sendMessage(msg);
            }
        }
    }

    public static class ImageRequest {
        private final String url;

        private volatile ImageCallback callback;
        private final ImageProvider provider;
        private boolean canceled;
        private final Object tag;
        private Bitmap bitmap;
        private boolean delivered;

        public ImageRequest(Object tag, String url, ImageProvider provider,
                ImageCallback callback) {
            this.tag = tag;
            this.url = url;
            this.provider = provider;
            this.callback = callback;
        }

        /**
         * Called from the delivery handler to deliver the result.
         */
        void deliver() {
            // delivered is set even when the request was canceled, but the callback then does not
            // run.
            delivered = true;
            if (canceled)
                return;
            
            if (callback != null)
                callback.onImageLoaded(this, bitmap);
        }

        public String getUrl() {
            return url;
        }

        @Override
        public String toString() {
            return "ImageProviderRequest {url=" + url + "}";
        }
    }

    /**
     * The two what codes that RequestHandler switches on.
     */
    private static interface ImageProviderMessageCodes {
        // Sent to the worker thread to execute a request.
        public static final int MSG_EXECUTE_REQUEST = 0xD0D0F00D;

        // Sent to the worker thread to close it if there are no other
        // pending requests.
        public static final int HDL_MSG_DIE = 0xDEADBEEF;
    }

    public interface ImageCallback {
        public void onImageLoaded(ImageRequest request, Bitmap image);
    }

    public ImageProvider(Context context) {
        this.context = context;
    }

    public ImageRequest loadImage(Object tag, String url, final ImageSize size,
            final boolean skipRefresh, ImageCallback callback) {

        synchronized (this) {
            // The queue is created lazily under this object's monitor, so concurrent first calls
            // share a single queue.
            if (queue == null)
                queue = new RequestQueue();
        }

        final ImageRequest request = new ImageRequest(tag, url, this, callback);
        queue.enqueue(request, size, skipRefresh);
        return request;
    }

    public Bitmap getBitmap(String url,
            ImageSize size, final boolean skipRefresh) {
        return fetchBitmap(url, size, skipRefresh);
    }

    /**
     * lock serializes every fetch made through this provider, from the worker thread and from
     * getBitmap alike, so only one image load runs at a time.
     */
    private Bitmap fetchBitmap(String url, ImageSize size, final boolean skipRefresh) {
        synchronized (lock) {
            requestCount++;
            Logger.logWarning("ImageProvider", "executing request #" + requestCount);
            final ImageCacheManager manager = ImageCacheManager.getInstance(context);
            return manager.getImage(url, size, skipRefresh);
        }
    }

}
