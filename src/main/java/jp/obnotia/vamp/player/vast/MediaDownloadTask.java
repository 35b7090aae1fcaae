/*
 * Downloads one media file on an AsyncTask background thread and hands the response stream to
 * MediaCache under the media URL and the ad identifier. The background pass records the reason for
 * any failure in the error field. onPostExecute or onCancelled then reads that field on the main
 * thread while reporting to the DownloadListener. The caller must start the task with the media
 * URL as the first parameter.
 */
package jp.obnotia.vamp.player.vast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.ad.MediaCache;

public final class MediaDownloadTask extends AsyncTask {
    private final String adIdentifier;
    private final DownloadListener listener;

    /**
     * Set by downloadMedia on each failing path and by onCancelled; notifyResult logs it before
     * calling onFailure.
     */
    private VAMPPlayerError error;

    public MediaDownloadTask(String adIdentifier, DownloadListener listener) {
        this.adIdentifier = adIdentifier;
        this.listener = listener;
    }

    private Boolean downloadMedia(String... params) {
        boolean success = false;

        // An absent or empty URL fails at once with UNSPECIFIED, before any connection is opened.
        if (params == null || params[0] == null || params[0].length() <= 0) {
            error = VAMPPlayerError.UNSPECIFIED;
            return false;
        }

        String mediaURL = params[0];
        InputStream stream = null;
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(mediaURL).openConnection();
            connection.setRequestMethod("GET");
            // Connecting may take 5 seconds and each read up to 300 seconds; either timeout
            // surfaces as SocketTimeoutException and becomes HTTP_REQUEST_TIMEOUT.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(300000);

            connection.connect();

            int responseCode = connection.getResponseCode();
            VampUtils.logInfo("HTTP response code:" + responseCode);

            error = null;
            // Only 200 and 304 count as success; 403 becomes FILE_NOT_FOUND, and any other code,
            // such as 404 or 500, becomes SERVER_ERROR.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    error = VAMPPlayerError.FILE_NOT_FOUND;
                } else {
                    error = VAMPPlayerError.SERVER_ERROR;
                }
            }

            if (error != null) {
                VampUtils.logWarning("Failed response.");
                return false;
            }

            if (connection.getContent() == null) {
                error = VAMPPlayerError.FILE_NOT_FOUND;
                VampUtils.logWarning("Obtained null response from video url.");
                return false;
            }

            // The limit is 26,214,400 bytes. getContentLength returns -1 when the length is
            // unknown, so such responses pass this check.
            if (connection.getContentLength() > 25 * 1024 * 1024) {
                error = VAMPPlayerError.EXCEED_FILE_SIZE;
                VampUtils.logWarning("Video exceeded max download size");
                return false;
            }

            stream = connection.getInputStream();
            // The task succeeds only when the cache reports that it stored the stream; a false
            // result is reported as CACHE_SERVICE_ERROR.
            if (MediaCache.putStream(mediaURL, adIdentifier, stream)) {
                success = true;
            } else {
                error = VAMPPlayerError.CACHE_SERVICE_ERROR;
            }
        } catch (SocketTimeoutException e) {
            error = VAMPPlayerError.HTTP_REQUEST_TIMEOUT;
            VampLog.logErrorWithCause(error.toString(), e);
        } catch (Exception e) {
            error = VAMPPlayerError.NETWORK_ERROR;
            VampUtils.logInfo("Failed to download media: " + e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    VampLog.logErrorWithCause(VAMPPlayerError.UNSPECIFIED.toString(), e);
                }
            }
            // Also closes what getContent opened when an early return skipped the download.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    private void notifyResult(Boolean success) {
        if (listener != null) {
            if (success) {
                listener.onSuccess();
            } else {
                VampUtils.logWarning(error.toString());
                listener.onFailure();
            }
        }
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // The params array is cast to String[], so the task must be executed with a String array
        // whose first element is the URL.
        return downloadMedia((String[]) params);
    }

    @Override
    protected final void onCancelled() {
        // A cancelled task has no result of its own, so it reports failure with UNSPECIFIED as the
        // logged reason.
        error = VAMPPlayerError.UNSPECIFIED;
        notifyResult(false);
    }

    @Override
    protected final void onPostExecute(Object result) {
        notifyResult((Boolean) result);
    }

    public interface DownloadListener {
        void onSuccess();

        void onFailure();
    }
}
