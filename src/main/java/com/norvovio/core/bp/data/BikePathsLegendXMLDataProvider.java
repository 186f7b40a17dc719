/*
 * Downloads a city's legend XML to a temporary file, with optional conditional-request headers,
 * then parses it and promotes it to the saved file "<filesDir>/bpl_<cityId>.xml". The ETag and
 * Last-Modified values of the last successful download are kept for the caller to persist.
 */
package com.norvovio.core.bp.data;

import com.norvovio.core.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.bp.model.BikePathLegend;
import com.norvovio.core.cache.FileDownloader;

import java.io.File;
import java.net.HttpURLConnection;

public class BikePathsLegendXMLDataProvider {

    private static final String BIKE_PATHS_LEGEND_XML_PATH_PREFIX = "bpl" + "_";
    private static final String BIKE_PATHS_LEGEND_XML_PATH_SUFFIX = ".xml";
    private static final String BIKE_PATHS_LEGEND_XML_TMP_PATH_SUFFIX = "tmp.xml";
    private final File mAppFilesDir;
    private final String mDataURL;
    private final String mCityId;
    private final String mUserAgent;
    private BikePathLegend mLegend;
    private String mEtag;
    private String mLastModified;


    public BikePathsLegendXMLDataProvider(File appFilesDir, String dataUrl, String cityId, String userAgent) {
        this.mAppFilesDir = appFilesDir;
        this.mDataURL = dataUrl;
        this.mCityId = cityId;
        this.mUserAgent = userAgent;
    }

    public BikePathLegend getBikePathLegend() {
        return mLegend;
    }

    public String getEtag() {
        return mEtag;
    }

    public String getLastModified() {
        return mLastModified;
    }

    /**
     * Returns null on a not-modified reply. A parse error propagates without touching the saved
     * file. A failed rename clears the stored legend and headers, then throws. Any downloaded
     * temporary file is deleted; after a successful rename that delete does nothing.
     */
    public BikePathLegend updateData(String etag, String lastModifiedHeader) throws CoreException {
        BikePathLegend legend = null;
        File cacheFile = downloadData(etag, lastModifiedHeader);
        if (cacheFile != null) {
            try {
                legend = parseData(cacheFile);
                if (!cacheFile.renameTo(getFile())) {
                    reset();
                    throw new CoreException(R.string.error_loading_bikepaths);
                }
            } finally {
                cacheFile.delete();
            }
        }
        return legend;
    }


    private File downloadData(String etag, String lastModifiedHeader) throws CoreException {
        File ret = null;
        try {
            FileDownloader downloadHelper = new FileDownloader();
            ret = getTempFile();
            downloadHelper.download(mDataURL, ret, etag, lastModifiedHeader, null, null, mUserAgent);

            // Returning before the headers are read leaves mEtag and mLastModified as they were.
            if (downloadHelper.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // No new content
                return null;
            }
            long downloadedSize = downloadHelper.getFileSize();
            mLastModified = downloadHelper.getLastModifiedHeader();
            mEtag = downloadHelper.getEtag();

            // An empty download is an error, as is any exception from the downloader.
            if (downloadedSize > 0) {
                return ret;
            }
        } catch (Exception ex) {
            throw new CoreException(ex, R.string.error_loading_bikepaths);
        }
        // Empty content
        throw new CoreException(R.string.error_loading_bikepaths);
    }

    private BikePathLegend parseData(File file) throws CoreException {
        mLegend = BikePathsLegendXMLDataParser.parseData(file);

        return mLegend;
    }

    private void reset() {
        mLegend = null;
        mEtag = null;
        mLastModified = null;
    }


    /**
     * Example: city id "mtl" gives "<filesDir>/bpl_mtl.xml".
     */
    public static String getFileName(File path, String cityId) {
        return path.getAbsolutePath() + File.separator + BIKE_PATHS_LEGEND_XML_PATH_PREFIX + cityId +
                BIKE_PATHS_LEGEND_XML_PATH_SUFFIX;
    }

    public File getFile() {
        return new File(getFileName(mAppFilesDir, mCityId));
    }

    /**
     * The millisecond part, as in "bpl_mtl_<millis>_tmp.xml", gives downloads started at different
     * milliseconds separate temporary files.
     */
    private File getTempFile() {
        return new File(mAppFilesDir.getAbsolutePath(), BIKE_PATHS_LEGEND_XML_PATH_PREFIX + mCityId +
                "_" + System.currentTimeMillis() + "_" + BIKE_PATHS_LEGEND_XML_TMP_PATH_SUFFIX);
    }
}
