/*
 * Runs one rewarded video placement: load fetches the placement's settings from the ad server
 * named in the manifest. start then either plays the VAST ad through one reused VAMPPlayer, or
 * creates, sets up and loads a mediation adapter by reflection. The mediation field decides where
 * isReady and show go, and start clears it on each load, so the newest load wins. Player events
 * reach the listener through this class, while a mediation adapter is handed the listener and
 * reports to it directly. Settings failures become SERVER_ERROR, and everything else becomes
 * ADNETWORK_ERROR.
 */
package jp.obnotia.vamp;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.Map;

import jp.obnotia.vamp.internal.VampLog;
import jp.obnotia.vamp.mediation.Mediation;
import jp.obnotia.vamp.player.VAMPPlayer;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerListener;
import jp.obnotia.vamp.player.ad.AdRequestTask;
import jp.obnotia.vamp.player.ad.TaskExecutor;

/**
 * 動画リワード広告の読み込みと表示.
 *
 * load() reads the placement's ad settings from the ad server (the app's meta-data
 * "jp.obnotia.vamp.AdServerUrl", file placement/&lt;placementId&gt;.json) and runs the network they name:
 * "VAMP" loads its own VAST ad with VAMPPlayer; another name N runs jp.obnotia.vamp.mediation.adnw.NMediation.
 * Both report to the VAMPListener on the main thread.
 */
public class VAMP implements VAMPPlayerListener {

    private static final String SDK_VERSION = "1.0.0";
    private static final String META_AD_SERVER_URL = "jp.obnotia.vamp.AdServerUrl";
    private static final String ADNW_VAMP = "VAMP";

    private final Activity activity;
    private final String placementId;
    /**
     * Bound to the main looper so that setup failures in load are reported on the main thread,
     * like the results of the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null, in which case events are dropped; a mediation adapter keeps whatever listener
     * it was given at setup.
     */
    private VAMPListener listener;
    private VAMPPlayer player;
    /** The mediated network of the last load; null when VAMP's own player was loaded. */
    private Mediation mediation;

    private VAMP(Activity activity, String placementId) {
        this.activity = activity;
        this.placementId = placementId;
    }

    public static String SDKVersion() {
        return SDK_VERSION;
    }

    public static VAMP getVampInstance(Activity activity, String placementId) {
        return new VAMP(activity, placementId);
    }

    public void setVAMPListener(VAMPListener listener) {
        this.listener = listener;
    }

    /**
     * 広告を読み込む. The settings are fetched off the main thread; the result arrives through the listener.
     */
    public void load() {
        final AdRequestTask.Listener settingsListener = new AdRequestTask.Listener() {
            @Override
            public void onError(Exception exception) {
                VampLog.logWarningWithCause("ad settings of " + placementId + " not read.", exception);
                start(null);
            }

            @Override
            public void onResponse(Map headers, String body) {
                try {
                    start(new JSONObject(body));
                } catch (JSONException e) {
                    // An unparseable body is handled like a failed request, so start(null) reports
                    // SERVER_ERROR.
                    onError(e);
                }
            }
        };
        try {
            ApplicationInfo info = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            URL url = new URL(info.metaData.getString(META_AD_SERVER_URL) + "placement/" + placementId + ".json");
            TaskExecutor.execute(new AdRequestTask(url, settingsListener), "");
        } catch (final Exception e) {
            // Posting rather than calling directly keeps onFail out of the caller's load() call
            // and on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    settingsListener.onError(e);
                }
            });
        }
    }

    /** Runs on the main thread with the settings, or null when they could not be read. */
    private void start(JSONObject settings) {
        // The previous adapter is released before anything else, so a failed reload leaves no old
        // network for isReady or show.
        if (mediation != null) {
            mediation.release();
            mediation = null;
        }
        if (settings == null) {
            fail(null, VAMPError.SERVER_ERROR);
            return;
        }
        String adnw = settings.optString("adnetwork");
        if (ADNW_VAMP.equals(adnw)) {
            // The player is created once and reused across loads, so its listener is set only at
            // that point.
            if (player == null) {
                player = new VAMPPlayer(activity);
                player.setPlayerListener(this);
            }
            player.loadVAST(settings.optString("vast_url"), settings.optString("endcard_url", null));
            return;
        }
        try {
            // The class name comes from the settings: adnetwork "Foo" loads
            // jp.obnotia.vamp.mediation.adnw.FooMediation. A missing class, a failed creation or
            // an unavailable network all end in the catch below.
            Mediation m = (Mediation) Class.forName("jp.obnotia.vamp.mediation.adnw." + adnw + "Mediation").newInstance();
            if (!m.isAdNetworkAvailable() || !m.isSupportedOsVersion() || !m.isEnabled()) {
                throw new Exception(adnw + " is not available.");
            }
            // Debug mode follows whether the host app is built debuggable.
            boolean debugMode = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            JSONObject credentials = settings.optJSONObject("credentials");
            m.setup(activity, settings.optString("adnetwork_id"), credentials != null ? credentials.toString() : null,
                    debugMode, listener);
            // Stored before load, so isReady and show reach this adapter; the boolean that load
            // returns is not checked.
            mediation = m;
            m.load();
        } catch (Exception e) {
            VampLog.logWarningWithCause("ad network " + adnw + " not started.", e);
            fail(adnw, VAMPError.ADNETWORK_ERROR);
        }
    }

    private void fail(String adNetwork, VAMPError error) {
        if (listener != null) {
            listener.onFail(adNetwork, error);
        }
    }

    public boolean isReady() {
        if (mediation != null) {
            // While an adapter is active, the player is not consulted, even if it loaded earlier.
            return mediation.isReady();
        }
        return player != null && player.isReady();
    }

    /**
     * 広告を表示する. Progress and failures arrive through the listener.
     */
    public void show() {
        // Does nothing when neither the adapter nor the player has been created.
        if (mediation != null) {
            mediation.startShow();
        } else if (player != null) {
            player.show();
        }
    }

    @Override
    public void onReceive(Map<String, String> params) {
        if (listener != null) {
            // The player path reports the placement id as appID, whereas mediation reports the
            // network's id.
            listener.onReceive(ADNW_VAMP, placementId);
        }
    }

    @Override
    public void onFail(Map<String, String> params, VAMPPlayerError error) {
        VampLog.logWarning("VAMPPlayer failed: " + error + " " + params);
        // Every player error becomes ADNETWORK_ERROR; the specific VAMPPlayerError reaches only
        // the log.
        fail(ADNW_VAMP, VAMPError.ADNETWORK_ERROR);
    }

    @Override
    public void onPlay(Map<String, String> params) {
        VampLog.logDebug("VAMPPlayer started.");
    }

    @Override
    public void onComplete(Map<String, String> params) {
        if (listener != null) {
            listener.onComplete(ADNW_VAMP, placementId);
        }
    }

    @Override
    public void onClose(Map<String, String> params, boolean isCanceled) {
        if (listener != null) {
            // isCanceled is not passed on, so a cancelled ad and a normal close produce the same
            // onClose.
            listener.onClose(ADNW_VAMP, placementId);
        }
    }
}
