package com.norvovio.core.stations.data.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import com.norvovio.core.CoreException;
import com.norvovio.core.R;
import com.norvovio.core.cache.FileDownloader;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationStatus;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stations of a city whose feed is XML (City.URLType.XML): the XML counterpart of
 * StationsJSONDataProvider. The feed is kept in {@code <filesDir>/<cityId>_stations.xml} and
 * downloaded again only when the server answers with a new file to the saved ETag/Last-Modified.
 * <p>
 * The feed: a {@code <stations>} root with the data time and scheme state, then one
 * {@code <station>} element per station with one child element per Station field. Times are
 * milliseconds since the epoch, coordinates degrees, status a StationStatus name; unknown elements
 * are skipped, a missing field keeps its default (0, false, null; status NOT_INSTALLED) and a
 * missing {@code <timestamp>} is taken as the latest {@code <lastReported>} of the stations.
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;stations&gt;
 *   &lt;timestamp&gt;1700000000000&lt;/timestamp&gt;
 *   &lt;schemeSuspended&gt;false&lt;/schemeSuspended&gt;
 *   &lt;station&gt;
 *     &lt;id&gt;1&lt;/id&gt;
 *     &lt;name&gt;Central Square&lt;/name&gt;
 *     &lt;terminalName&gt;A32001&lt;/terminalName&gt;
 *     &lt;status&gt;IN_SERVICE&lt;/status&gt;
 *     &lt;lastReported&gt;1700000000000&lt;/lastReported&gt;
 *     &lt;bikeKeyDispenser&gt;false&lt;/bikeKeyDispenser&gt;
 *     &lt;bikeKeysAvailable&gt;false&lt;/bikeKeysAvailable&gt;
 *     &lt;latitude&gt;42.365&lt;/latitude&gt;
 *     &lt;longitude&gt;-71.1031&lt;/longitude&gt;
 *     &lt;docksAvailable&gt;7&lt;/docksAvailable&gt;
 *     &lt;bikesAvailable&gt;5&lt;/bikesAvailable&gt;
 *   &lt;/station&gt;
 * &lt;/stations&gt;
 * </pre>
 */
public class SpotStationsXMLDataProvider implements StationsDataProvider {

    private static final String TAG = "SpotStationsXMLDataProvider";
    private static final String PREFS_NAME = "station_prefs_xml";

    private final File mFilesDir;
    private final String mCityId;
    private final String mUrl;
    private final String mUserAgent;
    private final Context mCtx;

    private long mLastDownloadTimestamp;
    private long mTimestamp;
    private boolean mSchemeSuspended;
    private List<Station> mStations;

    /**
     * The root values of the last parse, taken over by setData with its stations.
     */
    private long mParsedTimestamp;
    private boolean mParsedSchemeSuspended;

    public SpotStationsXMLDataProvider(File filesDir, String cityId, String url, String userAgent,
            Context ctx) {
        mFilesDir = filesDir;
        mCityId = cityId;
        mUrl = url;
        mUserAgent = userAgent;
        mCtx = ctx;
    }

    private File getStationsFile() {
        return new File(mFilesDir, mCityId + "_stations.xml");
    }

    private File getStationsTmpFile() {
        return new File(mFilesDir, mCityId + "_stations.tmp.xml");
    }

    private SharedPreferences getPrefs() {
        return mCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public long loadStations() throws CoreException {
        mLastDownloadTimestamp = getPrefs().getLong("LastStationsDownload_" + mCityId, 0);
        File stationsFile = getStationsFile();
        if (stationsFile.exists()) {
            try {
                setData(readStationsFromStream(new FileInputStream(stationsFile)));
                return mTimestamp;
            } catch (Exception e) {
                Logger.logWarning("Failed to load stations", e);
            }
        }
        throw new CoreException(R.string.error_parsing_stations);
    }

    @Override
    public List<Station> getStations() {
        return mStations;
    }

    @Override
    public long getTimestamp() {
        return mTimestamp;
    }

    @Override
    public long getLastDownloadTimestamp() {
        return mLastDownloadTimestamp;
    }

    /**
     * Drops the stations only; the timestamp stays, so a 304 afterwards reports the data as unchanged.
     */
    @Override
    public void reset() {
        mStations = null;
    }

    @Override
    public boolean isSchemeSuspended() {
        return mSchemeSuspended;
    }

    @Override
    public long downloadData() throws CoreException {
        try {
            FileDownloader downloader = new FileDownloader();
            File tmpFile = getStationsTmpFile();
            SharedPreferences prefs = getPrefs();
            downloader.download(mUrl, tmpFile,
                    prefs.getString("ETag_" + mCityId, null),
                    prefs.getString("LastModified_" + mCityId, null),
                    getLangCode(), "application/xml", mUserAgent);
            Logger.logWarning(TAG, "downloadData " + mUrl + " code: " + downloader.getResponseCode());

            if (downloader.getResponseCode() == 304 || downloader.getFileSize() > 0) {
                mLastDownloadTimestamp = System.currentTimeMillis();
                prefs.edit().putLong("LastStationsDownload_" + mCityId, mLastDownloadTimestamp).apply();
            }

            if (downloader.getResponseCode() == 304) {
                // Nothing held yet (the city set up again while another download stored the feed
                // and its ETag): the stored feed is the one the server confirms.
                return mTimestamp != 0 ? getTimestamp() : loadStations();
            } else if (downloader.getFileSize() > 0) {
                // Parsed before it replaces the stored file, so a malformed feed keeps the old one.
                List<Station> stations = readStationsFromStream(new FileInputStream(tmpFile));
                setData(stations);
                if (!tmpFile.renameTo(getStationsFile())) {
                    tmpFile.delete();
                } else {
                    prefs.edit()
                            .putString("ETag_" + mCityId, downloader.getEtag())
                            .putString("LastModified_" + mCityId, downloader.getLastModifiedHeader())
                            .apply();
                }
                return getTimestamp();
            }
        } catch (Exception e) {
            Logger.logWarning("Failed to download stations", e);
        }
        throw new CoreException(R.string.error_downloading_stations);
    }

    private void setData(List<Station> stations) {
        mStations = stations;
        mTimestamp = mParsedTimestamp;
        mSchemeSuspended = mParsedSchemeSuspended;
    }

    /**
     * Parses a feed (see the class comment) and closes the stream.
     */
    protected List<Station> readStationsFromStream(InputStream in) throws CoreException {
        List<Station> stations = new ArrayList<>();
        long timestamp = 0;
        long latestReport = 0;
        boolean suspended = false;
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "stations");
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("station")) {
                    Station station = readStation(parser);
                    latestReport = Math.max(latestReport, station.getLastReported());
                    stations.add(station);
                } else if (name.equals("timestamp")) {
                    timestamp = parseLong(parser.nextText());
                } else if (name.equals("schemeSuspended")) {
                    suspended = Boolean.parseBoolean(parser.nextText().trim());
                } else {
                    skip(parser);
                }
            }
        } catch (XmlPullParserException | IOException | RuntimeException e) {
            Logger.logWarning("Failed to parse stations xml", e);
            throw new CoreException(e, R.string.error_parsing_stations);
        } finally {
            FileUtils.closeQuietly(in);
        }
        mParsedTimestamp = timestamp != 0 ? timestamp : latestReport;
        mParsedSchemeSuspended = suspended;
        return stations;
    }

    private Station readStation(XmlPullParser parser) throws XmlPullParserException, IOException {
        long id = 0;
        String name = null;
        String terminalName = null;
        StationStatus status = StationStatus.NOT_INSTALLED;
        long lastReported = 0;
        boolean bikeKeyDispenser = false;
        boolean bikeKeysAvailable = false;
        double latitude = 0;
        double longitude = 0;
        int docksAvailable = 0;
        int bikesAvailable = 0;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String field = parser.getName();
            if (field.equals("id")) {
                id = parseLong(parser.nextText());
            } else if (field.equals("name")) {
                name = parser.nextText();
            } else if (field.equals("terminalName")) {
                terminalName = parser.nextText();
            } else if (field.equals("status")) {
                status = StationStatus.valueOf(parser.nextText().trim());
            } else if (field.equals("lastReported")) {
                lastReported = parseLong(parser.nextText());
            } else if (field.equals("bikeKeyDispenser")) {
                bikeKeyDispenser = Boolean.parseBoolean(parser.nextText().trim());
            } else if (field.equals("bikeKeysAvailable")) {
                bikeKeysAvailable = Boolean.parseBoolean(parser.nextText().trim());
            } else if (field.equals("latitude")) {
                latitude = Double.parseDouble(parser.nextText().trim());
            } else if (field.equals("longitude")) {
                longitude = Double.parseDouble(parser.nextText().trim());
            } else if (field.equals("docksAvailable")) {
                docksAvailable = Integer.parseInt(parser.nextText().trim());
            } else if (field.equals("bikesAvailable")) {
                bikesAvailable = Integer.parseInt(parser.nextText().trim());
            } else {
                skip(parser);
            }
        }
        return new Station(id, name, terminalName, status, lastReported, bikeKeyDispenser,
                bikeKeysAvailable, latitude, longitude, docksAvailable, bikesAvailable);
    }

    private static long parseLong(String text) {
        return Long.parseLong(text.trim());
    }

    /**
     * Skips the element the parser is on, with everything inside it.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of stations xml");
            }
        }
    }

    @Override
    public String getCityId() {
        return mCityId;
    }

    @Override
    public String getLangCode() {
        return CoreUtils.getLanguageCode(mCtx);
    }
}
