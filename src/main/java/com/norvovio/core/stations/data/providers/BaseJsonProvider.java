package com.norvovio.core.stations.data.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.norvovio.core.util.CoreUtils;

import java.io.File;
import java.io.IOException;

/**
 * Shared plumbing of the JSON station providers: the stored feed files (one folder per provider
 * name under the app's files directory), the saved validation headers and download times, and
 * null-tolerant reads for the streaming parsers.
 * <p>
 * Preference keys: {@code ETag_<cityId><suffix>}, {@code LastModified_<cityId><suffix>} and
 * {@code LastStationsDownload_<cityId><suffix>} (the suffix is empty for the main feed).
 */
public abstract class BaseJsonProvider {

    private static final String STATIONS_FILE_SUFFIX = "_stations.json";
    private static final String STATIONS_TMP_FILE_SUFFIX = "_stations.tmp.json";

    protected Context mCtx;

    /**
     * The folder's name under the files directory, which keeps each provider's files apart.
     */
    private final String mName;

    private Gson mGson;

    public BaseJsonProvider(Context ctx, String name) {
        mCtx = ctx;
        mName = name;
    }

    protected File getDir() {
        return new File(mCtx.getFilesDir(), mName);
    }

    /**
     * Makes the provider's folder when it is missing.
     */
    protected boolean createDir() {
        File dir = getDir();
        return dir.isDirectory() || dir.mkdirs();
    }

    protected File getStationsFile(String cityId) {
        return getStationsFile(cityId, "");
    }

    protected File getStationsFile(String cityId, String suffix) {
        createDir();
        return new File(getDir(), cityId + suffix + STATIONS_FILE_SUFFIX);
    }

    protected File getStationsTmpFile(String cityId) {
        return getStationsTmpFile(cityId, "");
    }

    protected File getStationsTmpFile(String cityId, String suffix) {
        createDir();
        return new File(getDir(), cityId + suffix + STATIONS_TMP_FILE_SUFFIX);
    }

    /**
     * The part of the download-time key that names the city's feed.
     */
    protected String getSuffix(String cityId) {
        return cityId;
    }

    protected long getLastDownloadTimestamp(SharedPreferences prefs, String cityId) {
        return getLastDownloadTimestamp(prefs, cityId, "");
    }

    protected long getLastDownloadTimestamp(SharedPreferences prefs, String cityId, String suffix) {
        return prefs.getLong(lastDownloadKey(cityId, suffix), 0);
    }

    protected void saveLastDownloadTimestamp(SharedPreferences prefs, long timestamp, String cityId) {
        saveLastDownloadTimestamp(prefs, timestamp, cityId, "");
    }

    protected void saveLastDownloadTimestamp(SharedPreferences prefs, long timestamp, String cityId,
            String suffix) {
        prefs.edit().putLong(lastDownloadKey(cityId, suffix), timestamp).apply();
    }

    private String lastDownloadKey(String cityId, String suffix) {
        return "LastStationsDownload_" + getSuffix(cityId) + suffix;
    }

    protected void saveHeaders(SharedPreferences prefs, String etag, String lastModified,
            String cityId) {
        saveHeaders(prefs, etag, lastModified, cityId, "");
    }

    /**
     * Stores the validators of the file now on disk; a missing header removes the stored one.
     */
    protected void saveHeaders(SharedPreferences prefs, String etag, String lastModified,
            String cityId, String suffix) {
        prefs.edit()
                .putString("ETag_" + cityId + suffix, etag)
                .putString("LastModified_" + cityId + suffix, lastModified)
                .apply();
    }

    public String getLangCode() {
        return CoreUtils.getLanguageCode(mCtx);
    }

    protected synchronized Gson getGson() {
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }

    /**
     * Reads a number, or skips a null (or any other token) and returns 0.
     */
    protected long readNullableLongOrSkip(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NUMBER || reader.peek() == JsonToken.STRING) {
            return reader.nextLong();
        }
        reader.skipValue();
        return 0;
    }

    protected int readNullableIntOrSkip(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NUMBER || reader.peek() == JsonToken.STRING) {
            return reader.nextInt();
        }
        reader.skipValue();
        return 0;
    }

    /**
     * Reads a boolean, or skips a null (or any other token) and returns false.
     */
    protected boolean readNullableBooleanOrSkip(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.BOOLEAN) {
            return reader.nextBoolean();
        }
        reader.skipValue();
        return false;
    }

    /**
     * Reads a string (numbers are read as their text), or skips any other token and returns null.
     */
    protected String readNullableStringOrSkip(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.STRING || reader.peek() == JsonToken.NUMBER) {
            return reader.nextString();
        }
        reader.skipValue();
        return null;
    }

    /**
     * Reads a number, or skips any other token and returns 0.
     */
    protected Double readNullableDoubleOrSkip(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NUMBER || reader.peek() == JsonToken.STRING) {
            return reader.nextDouble();
        }
        reader.skipValue();
        return 0d;
    }
}
