package com.norvovio.core.imagecache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.norvovio.core.imagecache.BitmapCache.CacheKey;
import com.norvovio.core.imagecache.DiskCache.CacheEntry;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Provides Image load api. Checks for images in cache 1) cache miss, downloads
 * file to disk and loads that into memory - cache holds the bitmap for the next
 * request and saves a copy to disk if required.
 * 
 */
public class ImageCacheManager {

    /**
     * Digest instance for encoding url.
     */
    private static MessageDigest sha1Digest = null;

    private volatile BitmapCache bitmapCache;

    private static ImageCacheManager instance = null;

    /**
     * One instance per process. Only the first caller's Context is used to size and place the
     * caches.
     */
    public synchronized static ImageCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = create(context);
        }
        return instance;
    }

    private static ImageCacheManager create(Context context) {
        final ImageCacheManager cacheManager = new ImageCacheManager(context);
        return cacheManager;
    }

    private ImageCacheManager(Context context) {
        final int memClass = ((ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE)).getMemoryClass();

        // The cache is one twentieth of the per-app heap class, capped at 1 MB. A memory class of
        // 16 gives 838,860 bytes; 32 gives 1,677,721, which the cap cuts to 1,048,576.
        final int memorySize = memClass * 1024 * 1024 / 20;
        final int maxMemCacheSize = 1024 * 1024;
        final int memoryCacheSize = memorySize > maxMemCacheSize ? maxMemCacheSize : memorySize;
        // The disk cache is 5 MB, under filesDir/"gcache".
        final int diskCacheSize = 5 * 1024 * 1024;
        final BitmapCache cache = new BitmapCache();
        cache.init(context, "gcache", memoryCacheSize, diskCacheSize);

        bitmapCache = cache;
    }

    /**
     * Load and return bitmap for the given url.
     * 
     * @param url URL for which image is to be loaded. If null returns null.
     * @param size Size of the view into which the Bitmap is intended to be
     *            loaded. Can be null.
     * @param skipRefresh Set this flag to return the Bitmap immediately
     *            (previous version) without checking its freshness.
     * @return Bitmap
     */
    Bitmap getImage(final String url, final ImageSize size, final boolean skipRefresh) {
        if (url == null) {
            return null;
        }

        final String cacheKey = buildKeyFromUrl(url);

        if (cacheKey == null) {
            return null;
        }

        // The memory key pairs the hashed url with the requested size, while disk entries use the
        // hash alone. One downloaded file therefore serves every size.
        final CacheKey key = new CacheKey(cacheKey, size);

        Bitmap bitmap = bitmapCache.getBitmapFromMemCache(key);
        Logger.logWarning("SpotImageCacheManager", "getImage bmp: " + bitmap
                + " returned from memory cache for url: " + url);
        if (bitmap != null) {
            // found in memory
            Logger.logWarning("SpotImageCacheManager", "Image FOUND in memory cache for request: " + url);
            if (skipRefresh) {
                Logger.logWarning("SpotImageCacheManager", "Not checking freshness of image skipRefresh set");
            } else {
                // check for freshness
                CacheEntry entry = bitmapCache.getEntry(cacheKey);
                if (entry != null && entry.isExpired()) {
                    Logger.logWarning("SpotImageCacheManager", "Image found in memory cache for request: " + url
                            + " is expired");
                    // image found in disk is expired
                    boolean success = false;
                    try {
                        // Sends a conditional request. On a 304 or a failed write, success stays
                        // false and the bitmap already in memory is kept.
                        success = downloadToDisk(url, key.url, entry);
                    } catch (Exception e) {
                        Logger.logError("SpotImageCacheManager", "Failed to download new copy of for request: "
                                + url);
                    }
                    if (success) {
                        // newer copy downloaded.
                        final Bitmap newBmp = decodeFromDisk(cacheKey, size);
                        if (newBmp != null) {
                            Logger.logWarning("SpotImageCacheManager", "getImage downloaded newer bitmap: "
                                    + newBmp);
                            bitmap = newBmp;
                            bitmapCache.putInMemory(key, bitmap);
                        }
                    }
                }
            }
        } else {
            // not found in memory. Check disk
            Logger.logWarning("SpotImageCacheManager", "Image NOT FOUND in memory cache for request: " + url);

            // skipRefresh serves whatever is on disk without looking at expiry. The network is
            // used only when nothing decodes.
            if (skipRefresh) {
                bitmap = decodeFromDisk(cacheKey, size);
                if (bitmap != null) {
                    bitmapCache.putInMemory(key, bitmap);
                    return bitmap;
                }
            }

            CacheEntry entry = bitmapCache.getEntry(cacheKey);

            // Download errors are swallowed. If the download fails, any expired copy still on disk
            // is decoded below.
            if (entry == null || entry.isExpired()) {
                try {
                    downloadToDisk(url, key.url, entry);
                } catch (Exception e) {
                    // no-op
                }
            }

            // By this point, image should be in disk cache, if it was found
            // online

            bitmap = decodeFromDisk(cacheKey, size);
            if (bitmap != null)
                bitmapCache.putInMemory(key, bitmap);
        }

        return bitmap;
    }

    /**
     * Downloads the requested image and adds it to the on disk cache, then
     * updates the cache entry with the response headers.
     * 
     * @param url The url of the image to load
     * @param key The cacheKey associated with the url.
     * @param entry The existing cache entry for the url or null if url is not
     *            found in disk cache.
     * @return true if download and cache addition are successful, false
     *         otherwise.
     */
    private boolean downloadToDisk(String url, String key, CacheEntry entry) throws IOException {
        boolean gotNew = false;
        final URL connectUrl = new URL(url);
        final HttpURLConnection connection = FileUtils.openConnection(connectUrl);
        try {

        // Validators are sent only for a known entry, so a first download is always unconditional.
        if (entry != null) {
            if (entry.lastModified != null) {
                Logger.logWarning("SpotImageCacheManager", "Adding If-Modified-Since: "
                        + entry.lastModified);
                connection.addRequestProperty("If-Modified-Since", entry.lastModified);
            }

            if (entry.etag != null) {
                Logger.logWarning("SpotImageCacheManager", "Adding If-None-Match: "
                        + entry.etag);
                connection.addRequestProperty("If-None-Match", entry.etag);
            }


            // From API level 9, HttpURLConnection requests and unzips gzip by itself. Older
            // versions need both steps done here.
            if (Build.VERSION.SDK_INT < 9) {
                connection.addRequestProperty("Accept-Encoding", "gzip");
            }
        }


        connection.connect();

        final int responseCode = connection.getResponseCode();

        final Map<String, List<String>> headers = connection.getHeaderFields();

        // A 304 keeps the file on disk and only restarts the entry's freshness window.
        if (responseCode == 304) {
            // handle not-modified
            CacheHeaders.markValidated(entry);


            bitmapCache.attachListener(entry);
        } else {
            // got the content, save into cache

            InputStream is = connection.getInputStream();

            if (Build.VERSION.SDK_INT < 9 &&
                    "gzip".equals(connection.getContentEncoding())) {
                is = new GZIPInputStream(connection.getInputStream());
            }

            gotNew = bitmapCache.writeToDisk(key, is);

            // A new entry replaces the old one, taking etag, last modified and max age from this
            // response's headers.
            if (gotNew) {
                CacheEntry newEntry = new CacheEntry();
                CacheHeaders.applyHeaders(newEntry, headers);

                newEntry.key = key;
                newEntry.url = url;

                bitmapCache.attachListener(newEntry);
            } else {
                // When the write fails, the old entry is still marked validated, so its copy
                // counts as fresh for another max-age period.
                if (entry != null) {
                    CacheHeaders.markValidated(entry);
                    bitmapCache.attachListener(entry);
                }
            }
        }

        Logger.logWarning("SpotImageCacheManager",
                "downloadFileToDiskAndUpdateExpiryInfo gotNew: " + gotNew);
        return gotNew;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Converts the url to a hex encoded SHA-1 key that is usable as a file
     * name.
     * 
     * @return the key, or null if it could not be built
     */
    private synchronized static String buildKeyFromUrl(final String url) {
        long t = System.currentTimeMillis();
        try {
            if (sha1Digest == null)
                sha1Digest = MessageDigest.getInstance("SHA-1");

            final Formatter formatter = new Formatter();
            for (byte b : sha1Digest.digest(url.getBytes("UTF-8")))
                formatter.format("%02x", b);
           
            t = System.currentTimeMillis() - t;
            Logger.logWarning("SpotImageCacheManager", "buildKeyFromUrl time: " + t);
            return formatter.toString();

        } catch (NoSuchAlgorithmException e) {
            Logger.logWarning("Failed to get SHA-1 digets to encode url");
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning("Failed to get UTF-8 charset to encode url");
        }

        return null;
    }

    /**
     * if size is not null, images is scaled down to fit the size. If size is
     * null, bitmap is loaded without any scale choices.
     */
    private Bitmap decodeFromDisk(final String cacheKey, final ImageSize size) {
        // Makes two passes over the cached file: bounds first to pick inSampleSize, then the full
        // decode. Only sized requests get the bounds pass and the invalid-image check.
        Bitmap result = null;
        BitmapFactory.Options options = null;
        if (size != null) {
            options = getBitmapOptions(cacheKey, size.width, size.height);
            if (options == null) {
                return result; // no stream available for this key.
            } else if (options.outHeight == -1 || options.outWidth == -1) {
                // Invalid image,remove it from cache
                bitmapCache.removeFromDisk(cacheKey);
                return result;
            }
        }

        final InputStream inputStream = bitmapCache.getStreamFromDisk(cacheKey);
        if (inputStream != null) {
            try {
                result = BitmapFactory.decodeStream(inputStream, null, options);
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        }
        return result;
    }

    /**
     * Return bitmap options for the particular view with specified dimessions
     * 
     * @param cacheKey Cache key for the image file on disk to evaluate bitmap
     *            options.
     * @param reqWidth expected width of the view
     * @param reqHeight expected height of the view
     * @return Bitmap options for the image file
     */
    private BitmapFactory.Options getBitmapOptions(final String cacheKey, final int reqWidth,
            final int reqHeight) {
        final InputStream inputStream = bitmapCache.getStreamFromDisk(cacheKey);
        BitmapFactory.Options options = null;
        if (inputStream != null) {
            options = new BitmapFactory.Options();
            try {
                // With inJustDecodeBounds set, only outWidth and outHeight are filled and no
                // pixels are allocated. The flag is cleared so the returned options do a full
                // decode.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                options.inSampleSize = SampleSizeCalculator.calculateInSampleSize(options, reqWidth,
                        reqHeight);
                options.inJustDecodeBounds = false;
                return options;
            } finally {
                FileUtils.closeQuietly(inputStream);
            }
        }

        return options;
    }
}
