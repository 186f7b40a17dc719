/*
 * Two-level bitmap cache: an in-memory LRU of decoded bitmaps keyed by URL key plus requested
 * size, and a DiskLruCache of raw image streams keyed by string, with DiskCache CacheEntry records
 * kept in the same directory. init must run first, because putInMemory, getEntry and
 * attachListener use the fields it creates without null checks. The disk methods fall back to
 * false or null when the DiskLruCache could not be opened. Every method is synchronized on the
 * instance, so memory, disk and entry updates never interleave.
 */
package com.norvovio.core.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.norvovio.core.imagecache.DiskCache.CacheEntry;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-memory + on-disk Bitmap cache.
 */
class BitmapCache {

    private DiskLruCache diskLruCache;
    /**
     * Capacity and usage are counted in bytes, through sizeOf in init.
     */
    private LruCache<CacheKey, Bitmap> memoryCache;
    private DiskCache diskCache;
    private boolean ready = false;
    
    /**
     * Simple key structure for our LruCache
     *
     */
    public static class CacheKey {
        public final ImageSize imageSize;

        public final String url;

        private volatile int hash;

        /**
         * url must be non-null, because equals calls url.equals. imageSize may be null, which is
         * treated as its own size.
         */
        public CacheKey(String url, ImageSize imageSize) {
            this.url = url;
            this.imageSize = imageSize;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof CacheKey) {
                final CacheKey that = (CacheKey) o;
                return this.url.equals(that.url) && sameSize(this.imageSize, that.imageSize);
            }
            return false;
        }

        /**
         * Two null sizes match, but a null and a non-null size do not, so an unsized and a sized
         * request for one URL are separate memory entries.
         */
        private static boolean sameSize(ImageSize size1, ImageSize size2) {
            if (size1 == null && size2 == null) {
                return true;
            }
            if (size1 == null || size2 == null) {
                return false;
            }
            return size1.height == size2.height && size1.width == size2.width;
        }

        @Override
        public int hashCode() {
            int h = hash;
            if (h == -1) {
                h = url.hashCode();
                h *= computeSizeHash();
                hash = h;
            }
            return h;
        }

        private int computeSizeHash() {
            if (imageSize != null) {
                int h = 17;
                h = 31 * h + imageSize.height;
                h = 31 * h + imageSize.width;
                return h;
            } else {
                return 17;
            }
            
        }
    }

    /**
     * Setup the cache using the provided sizes.
     * 
     * @param context a valid context, used for reading the files dir.
     * @param uniqueName a unique name for the cache
     * @param memCacheSize memory cache size in bytes
     * @param diskCacheSize disk cache size in bytes
     */
    synchronized void init(final Context context, final String uniqueName, final int memCacheSize,
            final int diskCacheSize) {
        // Each bitmap is weighed by its pixel bytes (row bytes times height). For example, a
        // 100x100 ARGB_8888 bitmap has 400 row bytes and counts as 40,000 bytes against
        // memCacheSize.
        memoryCache = new LruCache<BitmapCache.CacheKey, Bitmap>(memCacheSize) {

            @Override
            protected int sizeOf(CacheKey key, Bitmap bitmap) {
                return sizeOfEntry(key, bitmap);
            }

            protected int sizeOfEntry(final CacheKey key, final Bitmap bitmap) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        final File cacheDir = new File(context.getFilesDir(), uniqueName);

        try {
            // A value count of 1 gives each key a single stream at index 0, which writeToDisk and
            // getStreamFromDisk both use. If opening fails, diskLruCache stays null and the disk
            // methods return false or null.
            diskLruCache = DiskLruCache.open(cacheDir, 330, 1, diskCacheSize);
        } catch (IOException e) {
            // ignore
        }
        // The entries live next to the cache files; one whose file the cache evicted is dropped
        // when looked up.
        diskCache = new DiskCache(cacheDir);
        diskCache.load();
        ready = true;
    }

    /**
     * @return true if the stream was written to the disk cache.
     */
    synchronized boolean writeToDisk(final String key, final InputStream is) {
        Logger.logWarning("SpotImageCache", "addBitmapToDiskCache IN, key: " + key);
        boolean success = false;

        if (diskLruCache != null) {
            DiskLruCache.Editor editor = null;
            try {
                // edit returns null while another edit on the same key is open, and then nothing
                // is written and false is returned.
                editor = diskLruCache.edit(key);
                if (editor != null) {
                    final OutputStream stream = new BufferedOutputStream(editor.newOutputStream(0));
                    FileUtils.copyStream(is, stream);

                    // commit makes the new file readable under the key, and flush writes the
                    // journal so the entry survives a restart.
                    editor.commit();
                    diskLruCache.flush();

                    success = true;
                }
            } catch (Exception e) {
                Logger.logWarning("Failed to store bitmap to disk", e);

                // abort discards the partially written file, so a failed copy never becomes a
                // readable entry.
                if (editor != null) {
                    try {
                        editor.abort();
                        diskLruCache.flush();
                    } catch (IOException ignored) {
                    }
                }
            } finally {
                // The caller's stream is closed here once a write was attempted, whether or not it
                // succeeded.
                FileUtils.closeQuietly(is);
            }
        }

        Logger.logWarning("SpotImageCache", "addBitmapToDiskCache OUT, success: " + success);
        return success;
    }

    synchronized void putInMemory(CacheKey key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
    }

    synchronized Bitmap getBitmapFromMemCache(CacheKey cacheKey) {
        Logger.logWarning("SpotImageCache", "getBitmapFromMemCache IN, key: " + cacheKey);
        final Bitmap bitmap = (memoryCache != null) ? memoryCache.get(cacheKey) : null;
        if (bitmap != null) {
            Logger.logWarning("SpotImageCache", "getBitmapFromMemCache OUT, bitmap: " + bitmap);
            return bitmap;
        }
        Logger.logWarning("SpotImageCache", "getBitmapFromMemCache OUT, bitmap is null");
        return null;
    }

    synchronized InputStream getStreamFromDisk(final String key) {
        Logger.logWarning("SpotImageCache", "getStreamFromDiskCache IN, key: " + key);
        final InputStream stream;

        if (diskLruCache != null) {
            try {
                // get returns null when the key has no committed entry. The returned stream stays
                // open for the caller to close.
                final DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
                if (snapshot != null) {
                    stream = snapshot.getInputStream(0);
                    Logger.logWarning("SpotImageCache", "getStreamFromDiskCache OUT, stream: "
                            + stream);
                    return stream;

                }
            } catch (Exception e) {
                Logger.logWarning("Failed to open input stream for key: " + key);
            }
        }

        Logger.logWarning("SpotImageCache", "getStreamFromDiskCache OUT, stream is null");
        return null;
    }

    synchronized boolean removeFromDisk(final String key) {
        if (diskLruCache != null) {
            try {
                // remove returns false when the key has no entry.
                return diskLruCache.remove(key);
            } catch (Exception e) {
                Logger.logWarning("Failed to delete file from disk cache for key: " + key, e);
            }
        }
        return false;
    }

    synchronized CacheEntry getEntry(String key) {
        return diskCache.getEntry(key);
    }

    /**
     * Stores the entry, then saves the whole DiskCache, so every call writes the entry records to
     * disk.
     */
    synchronized void attachListener(final CacheEntry entry) {
        diskCache.putEntry(entry);
        diskCache.save();
    }
}
