/*
 * Downloads a JSON file over HTTP into a temporary file and then promotes it to its permanent
 * location, using conditional requests to skip unchanged data. download writes the temporary file
 * through doDownload, which records the response code and the ETag and Last-Modified values;
 * commit then renames the temporary file over the final one, and rollback discards it. The
 * validation headers live only in this object, so after a fresh start setValidationHeaders has to
 * be called first for download to send a conditional request.
 */
package com.norvovio.android.spotcycle.cities.data;

import com.norvovio.android.spotcycle.R;
import com.norvovio.core.CoreException;
import com.norvovio.core.cache.FileDownloader;
import com.norvovio.core.util.Logger;

import java.io.File;
import java.net.HttpURLConnection;

public abstract class AbstractJSONDataProvider
{
    protected final File mTmpFile;

    protected final File mFile;

    private final String mDataUrl;

    private final String mHttpLangCode;

    private String mEtag;

    private String mLastModified;

    private int mStatusCode;

    public AbstractJSONDataProvider(File file, File tmpFile, String dataUrl, String httpLangCode) {
        mDataUrl = dataUrl;
        mFile = file;
        mTmpFile = tmpFile;
        mHttpLangCode = httpLangCode;

    }

    public File getFileLocation() {
        return mFile;
    }

    public String getHttpLangCode() {
        return mHttpLangCode;
    }

    /**
     * Returns null when the server answered 304 Not Modified, so the caller keeps its current
     * file; otherwise it returns the freshly written temporary file. forceFull sends no validation
     * headers, which asks for a full body.
     */
    public File download(boolean forceFull) throws CoreException
    {
        doDownload(mTmpFile, forceFull);

        return isNotModified() ? null : mTmpFile;
    }

    /**
     * Fails with CoreException both when the temporary file is missing and when the rename fails,
     * and in the second case deletes the temporary file so no partial data stays behind.
     */
    public void commit() throws CoreException {

        boolean commitSucess = false;
        if (mTmpFile.exists()) {
            if (mTmpFile.renameTo(mFile)) {
                commitSucess = true;
            } else {
                // delete the file
                mTmpFile.delete();
            }
        }

        if (!commitSucess) {
            Logger.logWarning("Failed to move file from " + mTmpFile + " to " + mFile);
            throw new CoreException(R.string.error_updating_cities_info);
        }
    }


    public void rollback() {
        // just delete tmp file
        mTmpFile.delete();
    }

    protected void doDownload(File file, boolean forceFull) throws CoreException {
        // Reset first so that a failure before any response is not mistaken for an earlier 304 or
        // 404.
        mStatusCode = 0;
        FileDownloader downloader = new FileDownloader();
        long fileSize;
        try
        {
            String eTag = null;
            String lastModified = null;
            if (!forceFull) {
                eTag = mEtag;
                lastModified = mLastModified;
            }

            downloader.download(mDataUrl, file, eTag, lastModified, mHttpLangCode, "application/json", null);
            mStatusCode = downloader.getResponseCode();

            if (mStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    return;
            }


            fileSize = downloader.getFileSize();
            // The headers are stored only after a non-empty body, so an empty response never
            // becomes the basis for later conditional requests.
            if (fileSize > 0) {
                mEtag = downloader.getEtag();
                mLastModified = downloader.getLastModifiedHeader();
            }
        }
        catch (Exception e)
        {
            Logger.logWarning("Failed to download cities index file to " + file.getPath(), e);
            throw new CoreException(e, R.string.error_cities_download);
        }
        finally
        {
            mStatusCode = downloader.getResponseCode();
        }

        // A response with an empty body still counts as a failed download.
        if (fileSize <= 0) {
            throw new CoreException(R.string.error_cities_download);
        }
    }

    public String getEtag() {
        return mEtag;
    }

    public String getLastModified() {
        return mLastModified;
    }

    public void setValidationHeaders(String etag, String lastModified) {
        mEtag = etag;
        mLastModified = lastModified;
    }

    public boolean isNotModified() {
        return mStatusCode == HttpURLConnection.HTTP_NOT_MODIFIED ;
    }

    public boolean isNotFound() {
        return mStatusCode == HttpURLConnection.HTTP_NOT_FOUND;
    }
}
