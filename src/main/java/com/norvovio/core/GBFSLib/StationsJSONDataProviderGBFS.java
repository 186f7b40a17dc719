/*
 * Downloads, caches and parses two JSON feeds for one city, one with station information and one
 * with station status, and joins them into Station objects through GBFSBuilder. downloadData
 * fetches the information feed and then the status feed. Each download sends the ETag and
 * Last-Modified values kept in SharedPreferences, writes new content to a temporary file, parses
 * it and then renames it over the stored file. loadStations reads the two stored files without any
 * network access. Both paths write the two response fields and mLastDownloadTimestamp, and
 * getStations, getTimestamp and reset all read those fields.
 */
package com.norvovio.core.GBFSLib;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.GBFSLib.dtos.GBFSStationData;
import com.norvovio.core.GBFSLib.dtos.StationInformationDto;
import com.norvovio.core.GBFSLib.dtos.StationStatusDto;
import com.norvovio.core.cache.FileDownloader;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.providers.BaseJsonProvider;
import com.norvovio.core.stations.data.providers.StationsDataProvider;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StationsJSONDataProviderGBFS extends BaseJsonProvider implements StationsDataProvider {

    private static final String TAG = "StationsJSONDataProviderGBFS";

    /**
     * Wall-clock milliseconds of the latest download that returned 304 or content. Both feeds
     * write it, so after downloadData or loadStations it holds the status feed's value whenever
     * that step set it.
     */
    private long mLastDownloadTimestamp;
    /**
     * Null until a load or download sets it; reset clears only its inner station list, not this
     * reference.
     */
    private GBFSStationInformationResponse mStationInformationData;
    private GBFSStationStatusResponse mStationStatusData;
    private String mUrlStationInfo;
    private String mUrlStationStatus;
    private String mCityId;
    private final String mUserAgent;
    /**
     * Appended to file names, the preference file name and preference keys so the status feed's
     * cache and headers are kept apart from the information feed's.
     */
    private String STATION_STATUS_SUFFIX = "_Status";

    /**
     * Only downloadData uses the two stored URLs; the public download methods take any URL passed
     * to them.
     */
    public StationsJSONDataProviderGBFS(String cityId, String urlStationInfo, String urlStationStatus, String userAgent, Context ctx, String name) {
        super(ctx, name);
        createDir();
        mUrlStationInfo = urlStationInfo;
        mUrlStationStatus = urlStationStatus;
        mCityId = cityId;
        mUserAgent = userAgent;
    }

    @Override
    public String getCityId() {
        return mCityId;
    }

    @Override
    public long downloadData() throws CoreException {
        long timestampInfo = downloadStationInformations(mUrlStationInfo, mCityId, CoreUtils.getLanguageCode(mCtx), true);
        long timestampStatus = downloadStationStatus(mUrlStationStatus, mCityId, CoreUtils.getLanguageCode(mCtx), true);
        return Math.max(timestampInfo, timestampStatus);
    }

    @Override
    public long loadStations() throws CoreException {
        File f = getStationsFile(mCityId);
        long timestampInfo = -1;
        long timestampStatus = -1;

        try {
            SharedPreferences preferences = mCtx.getSharedPreferences(
                    "station_prefs", Context.MODE_PRIVATE);
            // The status section below overwrites this value when its own read succeeds.
            mLastDownloadTimestamp = getLastDownloadTimestamp(preferences, mCityId);
            if (f.exists()) {
                // A parse failure throws here and is caught below, leaving timestampInfo at -1.
                mStationInformationData = readStationsFromStreamObjectMapping(new FileInputStream(f));
                // last_updated is multiplied by 1000 to milliseconds; 1700 becomes 1,700,000. A
                // null parse result makes this line throw, which is caught below and leaves
                // timestampInfo at -1.
                timestampInfo = mStationInformationData.last_updated * 1000L;
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to load stations information", e);
        }

        f = getStationsFile(mCityId, STATION_STATUS_SUFFIX);

        try {
            SharedPreferences preferences = mCtx.getSharedPreferences(
                    "station_prefs" + STATION_STATUS_SUFFIX, Context.MODE_PRIVATE);
            mLastDownloadTimestamp = getLastDownloadTimestamp(preferences, mCityId, STATION_STATUS_SUFFIX);
            if (f.exists()) {
                // Same handling as the information file, using the suffixed file name and
                // preferences.
                mStationStatusData = readStationsStatusFromStreamObjectMapping(new FileInputStream(f));
                timestampStatus = mStationStatusData.last_updated * 1000L;
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to load station statuses", e);
        }

        // -1 marks a missing or unreadable file. A last_updated of 0 gives 0, not -1, and passes
        // this check.
        if ((timestampInfo == -1) || (timestampStatus == -1)) {
            throw new CoreException(R.string.error_parsing_stations);
        }

        return timestampStatus;
    }

    @Override
    public List<Station> getStations() {
        // Returns null until both responses are held; otherwise pairs the information and status
        // station lists.
        return mStationInformationData == null || mStationStatusData == null ? null
                : GBFSBuilder.build(mStationInformationData.data.stations,
                mStationStatusData.data.stations);
    }

    /**
     * Needs information data to have been loaded or downloaded first, since the response and its
     * data are dereferenced directly.
     */
    public List<StationInformationDto> getStationInformation() {
        return mStationInformationData.data.stations;
    }


    @Override
    public long getTimestamp() {
        // A feed not yet held counts as 0, so the result is the other feed's time, or 0 when
        // neither is held.
        long timestampInformation = mStationInformationData == null ? 0 : mStationInformationData.last_updated * 1000L;
        long timestampStatus = mStationStatusData == null ? 0 : mStationStatusData.last_updated * 1000L;

        return Math.max(timestampInformation, timestampStatus);
    }

    @Override
    public long getLastDownloadTimestamp() {
        return mLastDownloadTimestamp;
    }

    @Override
    public void reset() {
        // Frees the station lists but keeps the response objects and their last_updated values, so
        // getTimestamp still reports the old times. A later 304 download sees the null list and
        // reads the stored file again.
        if (mStationInformationData != null && mStationInformationData.data != null) {
            mStationInformationData.data.stations = null;
        }

        if (mStationStatusData != null && mStationStatusData.data != null) {
            mStationStatusData.data.stations = null;
        }
    }

    @Override
    public boolean isSchemeSuspended() {
        // Suspension is never reported for these feeds.
        return false;
    }

    /**
     * Works with any URL and city id, though the file and preference names come from cityId. A
     * response other than 304 with no file content, or any exception, ends in CoreException.
     * Exceptions are logged first, not rethrown.
     */
    public long downloadStationInformations(String url, String cityId, String languageCode, boolean objectMapping) throws CoreException {
        // An empty response is created up front so the 304 branch can test its data without a null
        // check on the response itself.
        if (mStationInformationData == null) {
            mStationInformationData = new GBFSStationInformationResponse();
        }

        try {
            FileDownloader downloader = new FileDownloader();
            Logger.logWarning(TAG, "downloadStationInformations, mUrlStationInfo: " + url);

            File f = getStationsTmpFile(cityId);
            SharedPreferences preferences = mCtx.getSharedPreferences(
                    "station_prefs", Context.MODE_PRIVATE);

            // Stored ETag and Last-Modified values are sent as conditional-request headers. The
            // first download passes nulls because nothing is stored yet.
            downloader.download(url, f,
                    preferences.getString("ETag_" + cityId, null),
                    preferences.getString("LastModified_" + cityId, null),
                    languageCode,
                    "application/json", mUserAgent);
            // Taken after the download finishes, so it marks when the data was confirmed current
            // rather than when the request began.
            long timestamp = System.currentTimeMillis();
            Logger.logWarning(TAG, " code  - " + downloader.getResponseCode());
            // Both a 304 and fresh content count as a successful download and are stored per city.
            if ((downloader.getResponseCode() == 304) // Not Modified
                    || (downloader.getFileSize() > 0)) { // File has been downloaded
                mLastDownloadTimestamp = timestamp;
                saveLastDownloadTimestamp(preferences, timestamp, cityId);
            }

            if (downloader.getResponseCode() == 304) { // Not Modified
                // The held list stays; when reset() dropped it, the stored file the server has
                // just confirmed is read again, so the status feed still finds its stations.
                if (mStationInformationData.data == null || mStationInformationData.data.stations == null) {
                    mStationInformationData = readStationsFromStreamObjectMapping(new FileInputStream(getStationsFile(cityId)));
                }
                return getTimestamp();
            } else if (downloader.getFileSize() > 0) {
                Logger.logWarning(TAG, " downloader.getFileSize()  - " + downloader.getFileSize());

                // The heap figures feed only the two log lines below. Requesting a collection
                // first keeps earlier garbage out of the baseline.
                System.gc();
                final long initStatusDownload = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();

                // true parses with Gson object mapping; false uses the streaming parser that keeps
                // only selected keys.
                if (objectMapping) {
                    mStationInformationData = readStationsFromStreamObjectMapping(new FileInputStream(f));
                } else {
                    mStationInformationData = readStationInformationFromStream(new FileInputStream(f));
                }

                final long finishStatusDownload = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory() - initStatusDownload;
                Logger.logWarning(TAG, "Memory Used: " + finishStatusDownload + " Object mapping: " + objectMapping);
                System.out.println("Memory Used: " + finishStatusDownload + " Object mapping: " + objectMapping);
                // The rename runs only after parsing succeeded, so a parse exception leaves the
                // old stored file in place. Headers are saved only after a successful rename, so
                // they describe the file on disk. When the rename fails, the temporary file is
                // deleted and the old headers remain, even though the new data is held in memory.
                if (!f.renameTo(getStationsFile(cityId))) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } else {
                    saveHeaders(preferences, downloader.getEtag(), downloader.getLastModifiedHeader(), cityId);
                }
                return getTimestamp();
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to download stations", e);
        }
        throw new CoreException(R.string.error_downloading_stations);
    }

    /**
     * Mirrors downloadStationInformations for the status feed, using the suffixed file, preference
     * file and header keys, and without the memory logging.
     */
    public long downloadStationStatus(String url, String cityId, String languageCode, boolean objectMapping) throws CoreException {
        if (mStationStatusData == null) {
            mStationStatusData = new GBFSStationStatusResponse();
        }

        try {
            FileDownloader downloader = new FileDownloader();
            Logger.logWarning(TAG, "downloadStationStatus, mUrlStationInfo: " + url);

            File f = getStationsTmpFile(cityId, STATION_STATUS_SUFFIX);
            SharedPreferences preferences = mCtx.getSharedPreferences(
                    "station_prefs" + STATION_STATUS_SUFFIX, Context.MODE_PRIVATE);

            downloader.download(url, f,
                    preferences.getString("ETag_" + cityId + STATION_STATUS_SUFFIX, null),
                    preferences.getString("LastModified_" + cityId + STATION_STATUS_SUFFIX, null),
                    languageCode,
                    "application/json", mUserAgent);
            long timestamp = System.currentTimeMillis();
            Logger.logWarning(TAG, " code  - " + downloader.getResponseCode());
            if ((downloader.getResponseCode() == 304) // Not Modified
                    || (downloader.getFileSize() > 0)) { // File has been downloaded
                mLastDownloadTimestamp = timestamp;
                saveLastDownloadTimestamp(preferences, timestamp, cityId, STATION_STATUS_SUFFIX);
            }

            if (downloader.getResponseCode() == 304) { // Not Modified
                // The list is missing after reset or on the first run; the stored status file is
                // then read back. This only works if an earlier download or load left that file in
                // place.
                if (mStationStatusData.data == null || mStationStatusData.data.stations == null) {
                    mStationStatusData = readStationsStatusFromStreamObjectMapping(new FileInputStream(getStationsFile(cityId, STATION_STATUS_SUFFIX)));
                }
                return getTimestamp();
            } else if (downloader.getFileSize() > 0) {
                Logger.logWarning(TAG, " downloader.getFileSize()  - " + downloader.getFileSize());

                if (objectMapping) {
                    mStationStatusData = readStationsStatusFromStreamObjectMapping(new FileInputStream((f)));
                } else {
                    mStationStatusData = readStationStatusFromStream(new FileInputStream(f));
                }

                // Renaming only after a successful parse keeps a bad download from replacing the
                // stored status file. Headers are saved only when the rename succeeds.
                if (!f.renameTo(getStationsFile(cityId, STATION_STATUS_SUFFIX))) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                } else {
                    saveHeaders(preferences, downloader.getEtag(), downloader.getLastModifiedHeader(), cityId, STATION_STATUS_SUFFIX);
                }

                return getTimestamp();
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to download stations", e);
        }
        throw new CoreException(R.string.error_downloading_stations);
    }

    /**
     * Throws JsonParseException when the JSON is malformed, and callers have to handle that. The
     * stream is closed before returning.
     */
    private GBFSStationInformationResponse readStationsFromStreamObjectMapping(InputStream is) {
        System.currentTimeMillis();

        // Stays null when UTF-8 is reported unsupported. Gson's fromJson also returns null for an
        // empty stream, so callers can receive null as well as an exception.
        GBFSStationInformationResponse data = null;

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            data = getGson().fromJson(reader, GBFSStationInformationResponse.class);
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning("Failed to parse response", e);
        } catch (JsonParseException e) {
            Logger.logWarning("Failed to parse response", e);
            throw e;
        } finally {
            FileUtils.closeQuietly(is);
        }

        System.currentTimeMillis();

        return data;
    }

    /**
     * Status-feed counterpart of the information mapping reader. A JsonParseException is logged
     * and rethrown, an encoding failure yields null, and the stream is closed in every case.
     */
    private GBFSStationStatusResponse readStationsStatusFromStreamObjectMapping(InputStream is) {
        System.currentTimeMillis();

        GBFSStationStatusResponse data = null;

        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            data = getGson().fromJson(reader, GBFSStationStatusResponse.class);
        } catch (UnsupportedEncodingException e) {
            Logger.logWarning("Failed to parse response", e);
        } catch (JsonParseException e) {
            Logger.logWarning("Failed to parse response", e);
            throw e;
        } finally {
            FileUtils.closeQuietly(is);
        }

        System.currentTimeMillis();

        return data;
    }

    /**
     * Streams the top-level object by hand, keeping last_updated, ttl and data and logging and
     * skipping any other key. Missing keys leave 0, 0 and null in the returned response.
     * IOException reaches the caller after the reader is closed.
     */
    private GBFSStationInformationResponse readStationInformationFromStream(InputStream is) throws IOException {
        System.currentTimeMillis();
        long timestamp = 0;
        long ttl = 0;
        GBFSStationData data = null;

        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();

            while (reader.hasNext()) {
                final String name = reader.nextName();

                if (name.equals("last_updated")) {
                    timestamp = readNullableLongOrSkip(reader);
                } else if (name.equals("ttl")) {
                    ttl = readNullableLongOrSkip(reader);
                } else if (name.equals("data")) {
                    // true selects the information-array parser inside the data object. The empty
                    // list is what the result wraps if data has no stations key.
                    data = parseGBFSData(new ArrayList<>(), reader, true);
                } else {
                    Logger.logError("Unknown property: " + name + " found in stations.json");
                    reader.skipValue();
                }
            }

            reader.endObject();

        } finally {
            FileUtils.closeQuietly(reader);
        }
        System.currentTimeMillis();

        return new GBFSStationInformationResponse(timestamp, ttl, data);
    }

    /**
     * Same walk as the information reader, but passes false so the data object's stations array is
     * parsed as status entries.
     */
    private GBFSStationStatusResponse readStationStatusFromStream(InputStream is) throws IOException {
        System.currentTimeMillis();
        long timestamp = 0;
        long ttl = 0;
        GBFSStationData data = null;

        JsonReader reader = null;
        try {
            reader = new JsonReader(new InputStreamReader(is, "UTF-8"));
            reader.beginObject();

            while (reader.hasNext()) {
                final String name = reader.nextName();

                if (name.equals("last_updated")) {
                    timestamp = readNullableLongOrSkip(reader);
                } else if (name.equals("ttl")) {
                    ttl = readNullableLongOrSkip(reader);
                } else if (name.equals("data")) {
                    data = parseGBFSData(new ArrayList<>(), reader, false);
                } else {
                    Logger.logError("Unknown property: " + name + " found in stations.json");
                    reader.skipValue();
                }
            }

            reader.endObject();

        } finally {
            FileUtils.closeQuietly(reader);
        }
        System.currentTimeMillis();

        return new GBFSStationStatusResponse(timestamp, ttl, data);
    }

    /**
     * The result is rebuilt after every key in the data object, wrapping whatever list dataSets
     * holds at that point. For {"stations":[...],"x":1}, it wraps the parsed list both times. For
     * {"x":1}, it wraps the caller's empty list. For {}, it returns null.
     */
    private GBFSStationData parseGBFSData(List dataSets, JsonReader reader, boolean parseStationInformation) throws IOException {

        GBFSStationData data = null;

        reader.beginObject();
        while (reader.hasNext()) {
            final String name2 = reader.nextName();

            if (name2.equals("stations")) {
                if (parseStationInformation) {
                    dataSets = parseStationInformationsArray(reader);
                } else {
                    dataSets = parseStationStatusArray(reader);
                }
            } else {
                Logger.logError("Unknown property");
                reader.skipValue();
            }

            data = new GBFSStationData(dataSets);
        }
        reader.endObject();
        return data;
    }

    /**
     * Builds one DTO per array element, in array order. Keys not handled here are skipped without
     * logging. Missing keys leave null strings, the 0.0 lat and lon defaults and false for the
     * dispenser flag. The other six DTO arguments are always passed as null.
     */
    private List<StationInformationDto> parseStationInformationsArray(JsonReader reader) throws IOException {
        List<StationInformationDto> stationDtos = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();

            String station_id = null;
            String name = null;
            String shortName = null;

            boolean norvovio_has_key_dispenser = false;

            Double lat = 0D;
            Double lon = 0D;

            // Checking for END_OBJECT ends the key loop at the element's closing brace, which
            // endObject then consumes.
            while (reader.peek() != JsonToken.END_OBJECT) {
                final String name2 = reader.nextName();
                if (name2.equals("station_id")) {
                    station_id = readNullableStringOrSkip(reader);
                } else if (name2.equals("name")) {
                    name = readNullableStringOrSkip(reader);
                } else if (name2.equals("short_name")) {
                    shortName = readNullableStringOrSkip(reader);
                } else if (name2.equals("lat")) {
                    lat = readNullableDoubleOrSkip(reader);
                } else if (name2.equals("lon")) {
                    lon = readNullableDoubleOrSkip(reader);
                } else if (name2.equals("norvovio_has_key_dispenser")) {
                    norvovio_has_key_dispenser = readNullableBooleanOrSkip(reader);
                } else {
                    reader.skipValue();
                }
            }

            reader.endObject();

            stationDtos.add(new StationInformationDto(station_id, name, shortName,
                    null, null, null,
                    null, null, null, lat, lon, norvovio_has_key_dispenser));
        }
        reader.endArray();

        return stationDtos;
    }

    /**
     * Builds one status DTO per array element. Unlike the information parser, a missing station_id
     * stays an empty string, and every count and flag defaults to 0 or false. last_reported goes
     * into the DTO's timestamp.
     */
    private List<StationStatusDto> parseStationStatusArray(JsonReader reader) throws IOException {
        List<StationStatusDto> stationDtos = new ArrayList<>();

        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();

            String station_id = "";
            long timestamp = 0;

            int num_docks_available = 0;
            int num_bikes_available = 0;
            int num_docks_disabled = 0;
            int num_bikes_disabled = 0;

            int is_installed = 0;
            int is_renting = 0;
            int is_returning = 0;
            boolean norvovio_has_available_keys = false;

            while (reader.peek() != JsonToken.END_OBJECT) {
                final String name2 = reader.nextName();
                if (name2.equals("station_id")) {
                    station_id = readNullableStringOrSkip(reader);
                } else if (name2.equals("num_bikes_available")) {
                    num_bikes_available = readNullableIntOrSkip(reader);
                } else if (name2.equals("num_bikes_disabled")) {
                    num_bikes_disabled = readNullableIntOrSkip(reader);
                } else if (name2.equals("num_docks_available")) {
                    num_docks_available = readNullableIntOrSkip(reader);
                } else if (name2.equals("num_docks_disabled")) {
                    num_docks_disabled = readNullableIntOrSkip(reader);
                } else if (name2.equals("is_installed")) {
                    is_installed = readNullableIntOrSkip(reader);
                } else if (name2.equals("is_renting")) {
                    is_renting = readNullableIntOrSkip(reader);
                } else if (name2.equals("is_returning")) {
                    is_returning = readNullableIntOrSkip(reader);
                } else if (name2.equals("last_reported")) {
                    timestamp = readNullableLongOrSkip(reader);
                } else if (name2.equals("norvovio_has_available_keys")) {
                    norvovio_has_available_keys = readNullableBooleanOrSkip(reader);
                } else {
                    // The id in this message is whatever has been read so far. If station_id comes
                    // after the unknown key in the object, the message shows an empty id.
                    Logger.logError("Unknown property: " + name2 + " for id: " + station_id + " found in stations.json");
                    reader.skipValue();
                }
            }
            reader.endObject();

            // Counts are passed as bikes available, bikes disabled, docks available, docks
            // disabled, which differs from the order of the local declarations. Match it against
            // the DTO constructor when editing.
            stationDtos.add(    new StationStatusDto(station_id,
                    num_bikes_available, num_bikes_disabled, num_docks_available, num_docks_disabled, is_installed, is_renting, is_returning,
                    timestamp, norvovio_has_available_keys));
        }
        reader.endArray();
        return stationDtos;
    }
}
