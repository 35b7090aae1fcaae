package jp.obnotia.vamp;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.player.ad.AdIdUtils;
import jp.obnotia.vamp.player.ad.AdType;

/**
 * Helpers shared by the player, its views and the mediation adapters.
 */
public final class VampUtils {
    /** The media cache may use a fiftieth of the free space on its volume, kept between these bounds. */
    private static final long MIN_CACHE_SIZE = 30L * 1024 * 1024;
    private static final long MAX_CACHE_SIZE = 200L * 1024 * 1024;

    private VampUtils() {
    }

    public static void logDebug(String message) {
        VampLog.logDebug(message);
    }

    public static void logInfo(String message) {
        // Unlike the debug and warning helpers, info and error go straight to Log, under the same
        // tag.
        Log.i(VampLog.TAG, String.valueOf(message));
    }

    public static void logWarning(String message) {
        VampLog.logWarning(message);
    }

    public static void logError(String message) {
        Log.e(VampLog.TAG, String.valueOf(message));
    }

    /**
     * The ad request URL with the advertising ID added as "adid", unless the user limits ad tracking
     * or no ID has been fetched.
     */
    public static URL resolveUrl(Context context, URL url) throws MalformedURLException {
        String id = AdIdUtils.getAdvertisingId();
        // The URL stays unchanged when ad tracking is limited or the ID is null or empty.
        if (AdIdUtils.isLimitAdTrackingEnabled() || id == null || id.length() == 0) {
            return url;
        }
        String s = url.toString();
        try {
            // A URL without a query gets "?", otherwise "&": "a?x=1" becomes "a?x=1&adid=…".
            s += (url.getQuery() == null ? "?" : "&") + "adid=" + URLEncoder.encode(id, "UTF-8");
        } catch (IOException e) {
            return url;
        }
        return new URL(s);
    }

    /** Screen size in pixels. */
    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /** The size the cache in the directory may grow to, from the free space of its volume. */
    public static long getCacheSize(File dir) {
        // Example: 5 GB free / 50 is 100 MB and stays. 1 GB gives 20 MB, raised to 30 MB, and 20
        // GB gives 400 MB, cut to 200 MB.
        long size = dir.getUsableSpace() / 50;
        return Math.max(MIN_CACHE_SIZE, Math.min(size, MAX_CACHE_SIZE));
    }

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * Opens the URL in another app. With appOnly, web pages (http/https) are left to the caller and
     * false is returned, so a WebView can load them itself.
     */
    public static boolean openUrl(Context context, String url, boolean appOnly) {
        if (url == null || url.length() == 0) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // The scheme comparison is case-sensitive.
        if (appOnly && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // NEW_TASK lets a non-Activity context start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            logWarning("no app for " + url);
            return false;
        }
    }

    /** Detaches the view and drops its children. */
    public static void releaseView(View view) {
        // Children are dropped first, then the view leaves its parent.
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).removeAllViews();
        }
        removeFromParent(view);
    }

    public static void removeFromParent(View view) {
        // A null or detached view is left alone.
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Ad data is a JSON object of strings ("url", "button_wait", "button_auto"); anything unreadable
     * gives an empty map.
     */
    public static HashMap<String, String> parseAdData(Context context, String data) {
        HashMap<String, String> map = new HashMap<>();
        JSONObject json = toJsonObject(data);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // optString turns non-string values into their string form, and nested objects into
            // their JSON text.
            map.put(key, json.optString(key));
        }
        return map;
    }

    /** An endcard page makes a web view ad. */
    public static AdType getAdType(HashMap<String, String> adData) {
        String url = adData.get("url");
        // A missing or empty url gives NONE.
        return url != null && url.length() > 0 ? AdType.WEBVIEW : AdType.NONE;
    }

    /** The text as a JSON object; null or text that is no JSON object gives an empty one. */
    public static JSONObject toJsonObject(String text) {
        if (text != null) {
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                logWarning("not a JSON object: " + text);
            }
        }
        // The result is never null, so callers can iterate without checks.
        return new JSONObject();
    }
}
