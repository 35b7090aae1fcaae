/*
 * Performs a single HTTP GET on a worker thread and reports back on the UI thread. doInBackground
 * returns either the body decoded as UTF-8 or the exception it met, and it stores the reply
 * headers in a field. onPostExecute picks the listener callback by the type of that result and
 * passes the stored headers along.
 */
package jp.obnotia.vamp.player.ad;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.VampUtils;

/**
 * One GET of the URL given to the constructor (execute's parameters are not used). The outcome
 * reaches the listener, if any, on the UI thread: the headers and body of a 200 reply, else the
 * error. Tracking hits pass no listener.
 */
public final class AdRequestTask extends AsyncTask<String, Void, Object> {
    private final URL url;
    private final Listener listener;
    /**
     * Written by doInBackground and read afterwards by onPostExecute. It stays null when the reply
     * is not 200 or the request throws.
     */
    private Map<String, List<String>> headers;

    public interface Listener {
        void onError(Exception exception);

        void onResponse(Map headers, String body);
    }

    public AdRequestTask(URL url, Listener listener) {
        this.url = url;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) url.openConnection();
            // Waits up to 5 s to connect and 10 s for each read. A timeout surfaces as an
            // exception returned as the result.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Returned rather than thrown, so onPostExecute routes it to onError like any
                // caught failure.
                return new IOException("HTTP " + code + " from " + url);
            }
            headers = connection.getHeaderFields();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            VampUtils.copy(in, out);
            in.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return e;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            return;
        }
        if (result instanceof Exception) {
            listener.onError((Exception) result);
        } else {
            listener.onResponse(headers, (String) result);
        }
    }
}
