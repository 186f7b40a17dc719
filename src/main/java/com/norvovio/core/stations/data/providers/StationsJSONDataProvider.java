/*
 * Loads one city's station list from a JSON feed, either from the stored file or by a conditional
 * HTTP download, and keeps the parsed timestamp, scheme flag and stations in one StationResponse.
 * downloadData fetches into a temporary file, using the ETag and Last-Modified values kept in the
 * "station_prefs" preferences. It then parses the file, moves it over the stored file and only
 * after that saves the new headers; loadStations just parses the stored file. Failures on both
 * paths surface as CoreException, and the getters return null, 0 or false until one of them has
 * succeeded.
 */
package com.norvovio.core.stations.data.providers;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.cache.FileDownloader;
import com.norvovio.core.stations.data.Station;
import com.norvovio.core.stations.data.StationStatus;
import com.norvovio.core.util.CoreUtils;
import com.norvovio.core.util.FileUtils;
import com.norvovio.core.util.Logger;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StationsJSONDataProvider extends BaseJsonProvider implements
		StationsDataProvider {

	private static final String TAG = "StationsJSONDataProvider";
	private String mUrl;
	private String mCityId;
	private final String mUserAgent;
	private long mLastDownloadTimestamp;
	private StationResponse mData;

	public StationsJSONDataProvider(File file, String cityId, String url,
			String userAgent, Context ctx, String name) {
		super(ctx, name);
		mUrl = url;
		mCityId = cityId;
		mUserAgent = userAgent;
	}

	@Override
	public long loadStations() throws CoreException {
		File stationsFile = getStationsFile(mCityId);
		try {
			final SharedPreferences pref = mCtx.getSharedPreferences(
					"station_prefs", Context.MODE_PRIVATE);
			String lastDSuffix = getSuffix(mCityId);
			mLastDownloadTimestamp = pref.getLong("LastStationsDownload_"
					+ lastDSuffix, 0);
			if (stationsFile.exists()) {
				mData = readStationsFromStream(new FileInputStream(
						stationsFile));
				return mData.timestamp;
			}
		} catch (Exception e) {
			Logger.logWarning("Failed to load stations", e);
		}
		// Reached for a missing file as well as for a read or parse error; by then the
		// last-download time has already been restored from preferences.
		throw new CoreException(R.string.error_parsing_stations);
	}

	@Override
	public List<Station> getStations() {
		return mData != null ? mData.stations : null;
	}

	@Override
	public long getTimestamp() {
		return mData != null ? mData.timestamp : 0;
	}

	@Override
	public long getLastDownloadTimestamp() {
		return mLastDownloadTimestamp;
	}

	@Override
	public void reset() {
		// Only the list is dropped: the timestamp and flag remain, so a later 304 answer returns
		// the held timestamp without rereading the file.
		if (mData != null) {
			mData.stations = null;
		}
	}

	@Override
	public boolean isSchemeSuspended() {
		return mData != null ? mData.schemeSuspended : false;
	}

	@Override
	public long downloadData() throws CoreException {
		return downloadStations(mUrl, mCityId,
				CoreUtils.getLanguageCode(mCtx));
	}
	
	private long downloadStations(String urlStr, String cityId, String langCode)
			throws CoreException {

		if (mData == null) {
			mData = new StationResponse();
		}
		// The list is emptied before the request; unless a parse below replaces mData, getStations
		// returns this empty list afterwards, also when the download fails.
		mData.stations = Collections.emptyList();

		try {
			FileDownloader downloader = new FileDownloader();
			Logger.logWarning(TAG, "downloadStations, mUrl: " + urlStr);

			File tmpFile = getStationsTmpFile(cityId);
			SharedPreferences pref = mCtx.getSharedPreferences(
					"station_prefs", mCtx.MODE_PRIVATE);
			// Validators are keyed by city id and passed to the downloader for a conditional
			// request; both are null before the first stored download.
			String eTag = pref.getString("ETag_" + cityId, null);
			String lastModified = pref.getString("LastModified_"
					+ cityId, null);

			downloader.download(urlStr, tmpFile, eTag, lastModified, langCode,
					"application/json", mUserAgent);

			final long now = System.currentTimeMillis();
			Logger.logWarning(TAG, " code  - " + downloader.getResponseCode());

			// set last download timestamp if 304 or downloaded
			if (downloader.getResponseCode() == 304
					|| downloader.getFileSize() > 0) {
				mLastDownloadTimestamp = now;
				saveLastDownloadTimestamp(pref, mLastDownloadTimestamp, cityId);
			}

			// If loadStations fails here, the catch below reports it as a download error, not a
			// parsing one.
			if (downloader.getResponseCode() == 304) {

				// Nothing held yet (the city set up again while another download stored the feed
				// and its ETag): the stored feed is the one the server confirms.
				return getTimestamp() != 0 ? getTimestamp() : loadStations();
			} else if (downloader.getFileSize() > 0) {
				Logger.logWarning(TAG, " downloader.getFileSize()  - "
						+ downloader.getFileSize());
				// Parsing before the move means a malformed body throws here, leaving the stored
				// file and saved headers untouched.
				mData = readStationsFromStream(new FileInputStream(tmpFile));

				File finalFile = getStationsFile(cityId);
				// When the move fails the new data is still held, but the headers are not saved,
				// so the next request is unconditional instead of getting a 304 for a file that
				// was never stored.
				if (!tmpFile.renameTo(finalFile)) {
					tmpFile.delete();
				} else {
					saveHeaders(pref, downloader.getEtag(),
							downloader.getLastModifiedHeader(), cityId);
				}
				return getTimestamp();
			}
		} catch (Exception e) {
			Logger.logWarning("Failed to download stations", e);
		}
		// Also reached for any answer that is neither 304 nor a non-empty body.
		throw new CoreException(
				R.string.error_downloading_stations);
	}

	private StationsJSONDataProvider.StationResponse readStationsFromStream(
			InputStream in) throws IOException {
		long startTime = System.currentTimeMillis();
		JsonReader jsonReader = null;
		long timestamp = 0;
		List<Station> stations = null;
		boolean suspended = false;
		try {
			jsonReader = new JsonReader(new InputStreamReader(in, "UTF-8"));
			jsonReader.beginObject();
			while (jsonReader.hasNext()) {
				String name = jsonReader.nextName();
				if (name.equals("timestamp")) {
					timestamp = readNullableLongOrSkip(jsonReader);
				} else if (name.equals("schemeSuspended")) {
					suspended = readNullableBooleanOrSkip(jsonReader);
				} else if (name.equals("stations")) {
					// Keys are handled in document order: schemeSuspended affects station statuses
					// only if it precedes "stations"; otherwise stations are parsed with false
					// while the response carries true.
					stations = parseStationsArray(jsonReader, suspended);
				} else {
					Logger.logError("Unknown property: " + name
							+ " found in stations.json");
					jsonReader.skipValue();
				}
			}
			jsonReader.endObject();

		} finally {
			// The reader wraps the caller's stream, so closing it here also releases the file, on
			// success or failure.
			FileUtils.closeQuietly(jsonReader);
		}

		long endTime = System.currentTimeMillis();
		// Absent keys keep their defaults: timestamp 0, flag false, station list null.
		return new StationResponse(timestamp, suspended, stations);
	}

	private List<Station> parseStationsArray(JsonReader jsonReader,
			boolean schemeSuspended) throws IOException {
		ArrayList<Station> stations = new ArrayList<Station>(200);

		jsonReader.beginArray();
		while (jsonReader.hasNext()) {
			// station
			jsonReader.beginObject();
			String code = null;
			String name = null;
			long id = 0;
			// Defaults to unavailable, so a station without "st" becomes NOT_INSTALLED.
			int status = 2; // 1 - OK, 2 - unavailable
			int docksAvailable = 0;
			int bikesAvailable = 0;
			boolean isBroken = false;
			boolean isSuspended = false;
			boolean isMaintenance = false;
			long lastCommunication = 0;
			boolean hasBikes = false;
			boolean isBlocked = false;
			Double logitude = 0.0d, latitude = 0.0d;
			// Each branch must consume exactly one value, or the reader loses its place in the
			// object.
			while (jsonReader.peek() != JsonToken.END_OBJECT) {
				String propName = jsonReader.nextName();
				if (propName.equals("id")) {
					id = readNullableLongOrSkip(jsonReader);
				} else if (propName.equals("s")) {
					code = readNullableStringOrSkip(jsonReader);
				} else if (propName.equals("n")) {
					name = readNullableStringOrSkip(jsonReader);
				} else if (propName.equals("st")) {
					status = readNullableIntOrSkip(jsonReader);
				} else if (propName.equals("b")) {
					isBroken = readNullableBooleanOrSkip(jsonReader);
				} else if (propName.equals("su")) {
					isSuspended = readNullableBooleanOrSkip(jsonReader);
				} else if (propName.equals("m")) {
					isMaintenance = readNullableBooleanOrSkip(jsonReader);
				} else if (propName.equals("lu")) {
					// "lu" is skipped and "dx" and "bx" are read and dropped, so they are accepted
					// without the unknown-property log.
					jsonReader.skipValue();
				} else if (propName.equals("lc")) {
					lastCommunication = readNullableLongOrSkip(jsonReader);
				} else if (propName.equals("bk")) {
					hasBikes = readNullableBooleanOrSkip(jsonReader);
				} else if (propName.equals("bl")) {
					isBlocked = readNullableBooleanOrSkip(jsonReader);
				} else if (propName.equals("la")) {
					latitude = readNullableDoubleOrSkip(jsonReader);
				} else if (propName.equals("lo")) {
					logitude = readNullableDoubleOrSkip(jsonReader);
				} else if (propName.equals("da")) {
					docksAvailable = readNullableIntOrSkip(jsonReader);
				} else if (propName.equals("dx")) {
					readNullableIntOrSkip(jsonReader);
				} else if (propName.equals("ba")) {
					bikesAvailable = readNullableIntOrSkip(jsonReader);
				} else if (propName.equals("bx")) {
					readNullableIntOrSkip(jsonReader);
				} else {
					Logger.logError("Unknown property: " + propName
							+ " found in stations.json");
					jsonReader.skipValue();
				}

			}
			jsonReader.endObject();
			StationStatus wlStatus = StationStatus.NOT_INSTALLED;
			// Examples: st=1, da=4, ba=0, no flags and the scheme running gives IN_SERVICE; st=1
			// with da=0 and ba=0, or with any flag set, gives OUT_OF_SERVICE; st=2 or any other
			// code keeps NOT_INSTALLED.
			if (status == 1 && !isBroken && !isSuspended && !schemeSuspended
					&& !isMaintenance && (docksAvailable != 0 || bikesAvailable != 0)) {
				wlStatus = StationStatus.IN_SERVICE;
			} else if (status == 1
					&& (isBroken || isSuspended || schemeSuspended
							|| isMaintenance || (docksAvailable == 0 && bikesAvailable == 0))) {
				wlStatus = StationStatus.OUT_OF_SERVICE;
			} else if (status == 2) {
				wlStatus = StationStatus.NOT_INSTALLED;
			}
			// Counts are reported only for in-service stations; others show 0 docks and 0 bikes
			// whatever the feed said.
			if(wlStatus != StationStatus.IN_SERVICE) {
				bikesAvailable = docksAvailable = 0;
			}
			Station station = new Station(id, name, code, wlStatus,
					lastCommunication, hasBikes, isBlocked, latitude, logitude,
					docksAvailable, bikesAvailable);
			stations.add(station);
		}
		jsonReader.endArray();
		return stations;
	}

	static class StationResponse {
		public StationResponse() {
		}

		public StationResponse(long timestamp, boolean suspended,
				List<Station> stations) {
			this.timestamp = timestamp;
			this.schemeSuspended = suspended;
			this.stations = stations;
		}

		long timestamp;
		boolean schemeSuspended;
		List<Station> stations;
	}

	@Override
	public String getCityId() {
		return mCityId;
	}

	/**
	 * Named forms of the "st" codes, which the parser compares as the literals 1 and 2.
	 */
	public static final int STATUS_OK = 1;
	public static final int STATUS_UNAVAILABLE = 2;
}
