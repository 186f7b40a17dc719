/*
 * Specialises the JSON download for the cities index: it names files by language code, parses them
 * with Gson into a CityIndex, and uses the final file's modification time as a refresh timestamp.
 */
package com.norvovio.android.spotcycle.cities.data;

import com.norvovio.android.spotcycle.R;
import com.norvovio.android.spotcycle.cities.model.CityIndex;
import com.norvovio.core.CoreException;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class CitiesJSONDataProvider extends AbstractJSONDataProvider {
    private static final String CITIES_FILE_NAME_PREFIX = "cities_";

    public CitiesJSONDataProvider(File filesLocation, String dataUrl, String httpLangCode) {
        // With language code "en" the files are cities_en.json and cities_en.tmp.json in
        // filesLocation, so each language keeps its own index.
        super(new File(filesLocation, CITIES_FILE_NAME_PREFIX + httpLangCode + ".json"), new File(filesLocation, CITIES_FILE_NAME_PREFIX + httpLangCode + ".tmp.json"), dataUrl, httpLangCode);
    }

    public CityIndex parseIndex(File propFile) throws CoreException
    {
        CityIndex index = null;
        Gson gson = new Gson();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader( new FileReader(propFile));
            index = gson.fromJson(reader, CityIndex.class);
        } catch(Exception e) {
            Logger.logWarning("Failed to parse contents of cities index file: " + propFile, e);
            throw new CoreException(R.string.error_parsing_cities);
        } finally {
            FileUtils.closeQuietly(reader);
        }
        return index;
    }

    /**
     * Stamps the stored index with the current time and returns that time, or -1 when the file is
     * missing or the time cannot be set, the same -1 that getTimestamp uses.
     */
    public long touch() {
        if (mFile.exists()) {
            long timestamp = System.currentTimeMillis();
            if (mFile.setLastModified(timestamp)) {
                return timestamp;
            }
        }
        return -1;
    }

    public long getTimestamp() {
        return mFile.exists() ? mFile.lastModified() : -1;
    }
}
