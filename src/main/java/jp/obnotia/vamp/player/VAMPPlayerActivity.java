/*
 * Shows a cached ad full screen and reports its progress to the controller as broadcasts keyed by
 * the id from the intent. The closed flag makes close, cancel and failure exclusive: whichever
 * comes first is sent and finishes the activity, and later ones are ignored. The played and ended
 * flags turn repeated player callbacks into one play event and switch Back from cancel to close.
 */
package jp.obnotia.vamp.player;

import android.app.Activity;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.Collections;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.ad.AdBroadcastReceiver;
import jp.obnotia.vamp.player.ad.AdConfig;
import jp.obnotia.vamp.player.view.PlayerContainer;
import jp.obnotia.vamp.player.view.PlayerOverlay;

/**
 * Plays the ad AdRequestController.startPlayer hands over (AdConfig and broadcast id extras) full
 * screen: the cached video, then the end state with the endcard page. Play, completion, close, Back
 * (cancel) and failures go back to the controller through AdBroadcastReceiver.
 */
public class VAMPPlayerActivity extends Activity implements PlayerContainer.PlayerListener {
    private static final String EXTRA_CONFIG = "jp.obnotia.vamp.player.AdConfigurationKey";
    private static final String EXTRA_BROADCAST_ID = "jp.obnotia.vamp.player.AdBroadcastIdentifier";

    private AdConfig config;
    private long broadcastId;
    private PlayerContainer container;
    private boolean played;
    private boolean ended;
    private boolean closed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // config is null when the extra is missing, and onResume and onPause then leave the
        // container alone; the broadcast id defaults to -1.
        config = (AdConfig) getIntent().getSerializableExtra(EXTRA_CONFIG);
        broadcastId = getIntent().getLongExtra(EXTRA_BROADCAST_ID, -1);
        container = new PlayerContainer(this);
        PlayerOverlay overlay = new PlayerOverlay(this);
        // The overlay comes first: setAdConfig puts the ad system text on it.
        container.setContentView(overlay);
        container.setListener(this);
        setContentView(container);
        container.setAdConfig(config);
        if (config != null) {
            String endcardUrl = config.getEndcardUrl();
            // The text follows the ad data form that VampUtils.parseAdData reads: {} gives an
            // empty map, which getAdType maps to NONE, while a non-empty "url" makes a WEBVIEW ad.
            overlay.loadAd(endcardUrl == null ? "{}"
                    : new JSONObject(Collections.singletonMap("url", endcardUrl)).toString(), false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (config != null) {
            container.resume();
        }
    }

    @Override
    protected void onPause() {
        // Once closed, the activity is finishing, so the player is not paused again.
        if (config != null && !closed) {
            container.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Released in every case, including when config was null and the player never ran.
        container.release();
        super.onDestroy();
    }

    /** Back during playback cancels the ad; after the end it closes it. */
    @Override
    public void onBackPressed() {
        close(ended ? AdBroadcastReceiver.ACTION_CLOSE : AdBroadcastReceiver.ACTION_CANCEL);
    }

    private void close(String action) {
        // Only the first close, cancel or failure is broadcast, so a close button tap after Back
        // sends nothing.
        if (!closed) {
            closed = true;
            AdBroadcastReceiver.sendAction(this, broadcastId, action);
            finish();
        }
    }

    @Override
    public void onPrepared() {
        container.toggleVisibility();
    }

    @Override
    public void onPlayUpdate() {
        // onPlayUpdate repeats during playback; the flag ensures ACTION_PLAY is sent only once.
        if (!played) {
            played = true;
            AdBroadcastReceiver.sendAction(this, broadcastId, AdBroadcastReceiver.ACTION_PLAY);
        }
    }

    @Override
    public void onCompleted(boolean first) {
        // From here on, Back closes instead of cancelling, even when this completion is not the
        // first.
        ended = true;
        container.show();
        if (first) {
            AdBroadcastReceiver.sendAction(this, broadcastId, AdBroadcastReceiver.ACTION_COMPLETED);
        }
    }

    /** Not sent: the video view offers no replay. */
    @Override
    public void onReplayStart() {
    }

    @Override
    public void onCtlClickEvent(String tag) {
        if ("close_button".equals(tag)) {
            close(AdBroadcastReceiver.ACTION_CLOSE);
        } else if ("install_button".equals(tag) || "clickable_area".equals(tag) || "clickable_text".equals(tag)) {
            // The install button, the clickable area and the clickable text all open the VAST
            // click-through.
            config.getVastAd().openClickThrough(this);
        } else {
            VampUtils.logDebug("player event: " + tag);
        }
    }

    @Override
    public void onError(VAMPPlayerError error) {
        // Shares the closed flag with close, so a failure after a close is not reported, and a
        // close after a failure is not either.
        if (!closed) {
            closed = true;
            AdBroadcastReceiver.sendFailure(this, broadcastId, error);
            finish();
        }
    }
}
