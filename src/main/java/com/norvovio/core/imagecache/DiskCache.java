package com.norvovio.core.imagecache;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The validation data (ETag, Last-Modified, freshness) of the images kept by the DiskLruCache in
 * the same folder, stored as a JSON list next to the cache's files. An entry whose image file is
 * no longer in the cache (evicted or removed) is dropped when it is looked up.
 */
public class DiskCache {

    private static final String ENTRIES_FILE_NAME = "cache_entries.json";

    /**
     * The file DiskLruCache keeps a clean value of index 0 in: {@code <key>.0}.
     */
    private static final String VALUE_FILE_SUFFIX = ".0";

    private final File dir;
    private final Map<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

    /**
     * Validation data of one cached image.
     */
    public static class CacheEntry {
        public String key;
        public String url;
        public String etag;
        public String lastModified;
        /**
         * When the image was last downloaded or confirmed by a 304, in device time.
         */
        public long lastValidated;
        public long maxAgeMillis;

        public CacheEntry() {
        }

        /**
         * True once the image is older than its max age since it was last validated.
         */
        public boolean isExpired() {
            return CoreUtils.isExpired(lastValidated, maxAgeMillis);
        }
    }

    public DiskCache(File dir) {
        this.dir = dir;
    }

    private File getEntriesFile() {
        return new File(dir, ENTRIES_FILE_NAME);
    }

    /**
     * Reads the stored entries, replacing those held; a missing or unreadable file gives none.
     */
    public synchronized void load() {
        entries.clear();
        File file = getEntriesFile();
        if (!file.exists()) {
            return;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
            List<CacheEntry> list = new Gson().fromJson(reader,
                    new TypeToken<List<CacheEntry>>() {}.getType());
            if (list != null) {
                for (CacheEntry entry : list) {
                    if (entry != null && entry.key != null) {
                        entries.put(entry.key, entry);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to read image cache entries", e);
        } finally {
            FileUtils.closeQuietly(reader);
        }
    }

    /**
     * Writes the entries held to the folder, through a temporary file.
     */
    public synchronized void save() {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.logWarning("Failed to create image cache dir " + dir);
            return;
        }
        File file = getEntriesFile();
        File tmpFile = new File(dir, ENTRIES_FILE_NAME + ".tmp");
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(tmpFile), "UTF-8");
            new Gson().toJson(new ArrayList<CacheEntry>(entries.values()), writer);
            writer.close();
            writer = null;
            if (!tmpFile.renameTo(file)) {
                Logger.logWarning("Failed to save image cache entries to " + file);
                tmpFile.delete();
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to save image cache entries", e);
            tmpFile.delete();
        } finally {
            FileUtils.closeQuietly(writer);
        }
    }

    /**
     * The entry of the image under the key, or null when none is known or its file is gone from
     * the cache (the entry is then dropped).
     */
    public synchronized CacheEntry getEntry(String key) {
        CacheEntry entry = entries.get(key);
        if (entry != null && !new File(dir, key + VALUE_FILE_SUFFIX).exists()) {
            entries.remove(key);
            entry = null;
        }
        return entry;
    }

    public synchronized void putEntry(CacheEntry entry) {
        entries.put(entry.key, entry);
    }
}
