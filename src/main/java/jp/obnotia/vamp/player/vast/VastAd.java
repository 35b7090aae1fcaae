/*
 * Holds the data parsed for one VAST ad and sends its tracking pings as playback and user actions
 * happen. Callbacks such as onImpression, onStart and the quartile methods look up URLs in
 * trackingUrls by the event's string form and send each one through sendTracking. The milestone
 * callbacks also advance playbackState, which isBefore compares against. updateProgress fires the
 * custom progress events whose time or percent offset has just been crossed. The click methods
 * ping the click-through and click-tracking URLs and open a browser target, and release empties
 * and nulls the collections.
 */
package jp.obnotia.vamp.player.vast;

import android.content.Context;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.ad.ClipboardUtils;
import jp.obnotia.vamp.player.ad.AdRequestTask;
import jp.obnotia.vamp.player.ad.TaskExecutor;

public final class VastAd implements Serializable {
    private String adId;
    private String adSystem;
    private String description = "";
    private ArrayList<URL> impressionUrls = new ArrayList<>();
    /**
     * Keyed by the string form of a TrackingEvent; trackEvent sends every URL under the key and
     * ignores events with no entry.
     */
    private HashMap<String, ArrayList<URL>> trackingUrls = new HashMap<>();
    private ArrayList<URL> clickTrackingUrls = new ArrayList<>();
    private String clickThroughUrl;
    private String clickUrl;
    private String fallbackUrl;
    private ArrayList<ProgressEvent> progressEvents = new ArrayList<>();
    private ArrayList<URL> errorTrackingUrls = new ArrayList<>();
    private HashMap<String, ArrayList<URL>> extraTrackingUrls = new HashMap<>();
    private ArrayList<Companion> companions = new ArrayList<>();
    private Creative creative;
    private ArrayList<Creative> creatives = new ArrayList<>();
    /**
     * Starts at NONE and only the milestone callbacks move it; isBefore relies on the declaration
     * order of PlaybackStage.
     */
    private PlaybackStage playbackState = PlaybackStage.NONE;
    private float savedPosition = 0.0F;
    /**
     * The last position in milliseconds and the last percent passed to updateProgress, used as the
     * lower bound for detecting newly crossed offsets.
     */
    private long playbackPosition = 0;
    private int playbackPercent = 0;

    private void fireClickTrackers() {
        for (URL url : clickTrackingUrls) {
            sendTracking(url, "click");
        }
    }

    private static void sendTracking(URL url, String tag) {
        // Each ping is queued as its own AdRequestTask; the outcome is not checked here, and only
        // the tag is logged.
        TaskExecutor.execute(new AdRequestTask(url, null), "");

        VampUtils.logInfo("Tracking[" + tag + "]");
    }

    public final void onRewind() {
        trackEvent(TrackingEvent.REWIND);
    }

    /**
     * After release the collections are null, so the getters return null.
     */
    public final void release() {
        if (impressionUrls != null) {
            impressionUrls.clear();
            impressionUrls = null;
        }
        if (trackingUrls != null) {
            trackingUrls.clear();
            trackingUrls = null;
        }
        if (clickTrackingUrls != null) {
            clickTrackingUrls.clear();
            clickTrackingUrls = null;
        }
        if (progressEvents != null) {
            progressEvents.clear();
            progressEvents = null;
        }
        if (errorTrackingUrls != null) {
            errorTrackingUrls.clear();
            errorTrackingUrls = null;
        }
        if (extraTrackingUrls != null) {
            extraTrackingUrls.clear();
            extraTrackingUrls = null;
        }
        if (companions != null) {
            companions.clear();
            companions = null;
        }
        if (creatives != null) {
            creatives.clear();
            creatives = null;
        }
    }

    public final void setSavedPosition(float savedPosition) {
        this.savedPosition = savedPosition;
    }

    public final void updateProgress(long position, int percent) {
        if (position > playbackPosition) {
            // Fire each progress event once, when its offset is crossed
            for (ProgressEvent event : progressEvents) {
                // Example: with offsetMillis 5000 and a stored position of 4000, a call with 5200
                // fires the event. The next call with 6000 does not, since 5000 is no longer above
                // the stored 5200. An offset left at -1 never passes the first test while
                // positions stay at or above zero.
                if (event.offsetMillis > playbackPosition && position >= event.offsetMillis) {
                    sendTracking(event.url, "progress[" + event.label + "]");
                }
                if (event.offsetPercent > playbackPercent && percent >= event.offsetPercent) {
                    sendTracking(event.url, "progress[" + event.label + "]");
                }
            }
        }

        // Stored even when position went backwards, so after seeking back an offset crossed again
        // fires again.
        playbackPosition = position;
        playbackPercent = percent;
    }

    public final void setClickThroughUrl(String clickThroughUrl) {
        this.clickThroughUrl = clickThroughUrl;
    }

    public final void setCreative(Creative creative) {
        this.creative = creative;
    }

    /**
     * Pings clickThroughUrl as a tracker and then opens the given urlString instead; with an empty
     * urlString nothing is pinged or opened. A malformed clickThroughUrl is only logged, and the
     * click trackers still fire.
     */
    public final boolean openClickThroughUrl(Context context, String urlString) {
        boolean res = false;
        if (urlString != null && urlString.length() > 0) {
            if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
                try {
                    sendTracking(new URL(clickThroughUrl), "clickThrough");
                } catch (MalformedURLException e) {
                    VampUtils.logWarning(e.getMessage());
                }
            }
            fireClickTrackers();
            res = VampUtils.openUrl(context, urlString, false);
        } else {
            VampUtils.logInfo("redirect to: null");
        }
        return res;
    }

    /**
     * Opens clickThroughUrl itself, firing only the click trackers and no separate click-through
     * ping; returns false when no URL is set.
     */
    public final boolean openClickThrough(Context context) {
        boolean res = false;
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            fireClickTrackers();
            res = VampUtils.openUrl(context, clickThroughUrl, false);
        } else {
            VampUtils.logInfo("redirect to: null");
        }
        return res;
    }

    public final boolean isBefore(PlaybackStage state) {
        // Enum compareTo follows declaration order, so this is true only for states declared after
        // the current playbackState.
        return playbackState.compareTo(state) < 0;
    }

    public final ArrayList<URL> getImpressionUrls() {
        return this.impressionUrls;
    }

    public final void setClickUrl(String url) {
        clickUrl = url;
    }

    public final HashMap<String, ArrayList<URL>> getTrackingUrls() {
        return trackingUrls;
    }

    public final void setFallbackUrl(String url) {
        fallbackUrl = url;
    }

    public final ArrayList<URL> getClickTrackingUrls() {
        return clickTrackingUrls;
    }

    public final void setAdId(String adId) {
        this.adId = adId;
    }

    public final ArrayList<ProgressEvent> getProgressEvents() {
        return progressEvents;
    }

    public final void setAdSystem(String adSystem) {
        this.adSystem = adSystem;
    }

    public final ArrayList<URL> getErrorTrackingUrls() {
        return errorTrackingUrls;
    }

    public final ArrayList<Companion> getCompanions() {
        return companions;
    }

    public final String getFallbackUrl() {
        return fallbackUrl;
    }

    public final String getResolvedClickUrl() {
        // An empty clickUrl is returned as is; only null falls back to fallbackUrl.
        return clickUrl == null ? fallbackUrl : clickUrl;
    }

    public final Creative getCreative() {
        return creative;
    }

    public final ArrayList<Creative> getCreatives() {
        return creatives;
    }

    public final String getAdId() {
        return adId;
    }

    public final String getAdSystem() {
        return adSystem;
    }

    public final float getSavedPosition() {
        return savedPosition;
    }

    public final String getDescription() {
        return description;
    }

    public final PlaybackStage getPlaybackState() {
        return playbackState;
    }

    /**
     * Sends every impression ping and the CREATIVE_VIEW trackers, then marks the ad as past
     * IMPRESSION.
     */
    public final void onImpression() {
        for (URL url : impressionUrls) {
            sendTracking(url, "impression");
        }

        trackEvent(TrackingEvent.CREATIVE_VIEW);
        playbackState = PlaybackStage.IMPRESSION;
    }

    public final void onClickThrough() {
        // Pings without opening anything; because fireClickTrackers sits inside the try, a
        // malformed clickThroughUrl also skips the click trackers.
        if (clickThroughUrl != null && clickThroughUrl.length() > 0) {
            try {
                sendTracking(new URL(clickThroughUrl), "clickThrough");
                fireClickTrackers();
            } catch (MalformedURLException e) {
                VampUtils.logInfo(e.getMessage());
            }
        }
    }

    public final void onStart() {
        trackEvent(TrackingEvent.START);
        playbackState = PlaybackStage.START;
    }

    public final void onFirstQuartile() {
        trackEvent(TrackingEvent.FIRST_QUARTILE);
        playbackState = PlaybackStage.FIRST_QUARTILE;
    }

    public final void onMidpoint() {
        trackEvent(TrackingEvent.MIDPOINT);
        playbackState = PlaybackStage.MIDPOINT;
    }

    public final void onThirdQuartile() {
        trackEvent(TrackingEvent.THIRD_QUARTILE);
        playbackState = PlaybackStage.THIRD_QUARTILE;
    }

    public final void onComplete() {
        trackEvent(TrackingEvent.COMPLETE);
        playbackState = PlaybackStage.COMPLETE;
    }

    public final void onMute() {
        trackEvent(TrackingEvent.MUTE);
    }

    public final void onUnmute() {
        trackEvent(TrackingEvent.UNMUTE);
    }

    public final void onPause() {
        trackEvent(TrackingEvent.PAUSE);
    }

    public final void trackEvent(TrackingEvent event) {
        if (trackingUrls.containsKey(event.toString())) {
            for (URL url : trackingUrls.get(event.toString())) {
                sendTracking(url, event.toString());
            }
        }
    }

    public static final class ProgressEvent implements Serializable {
        private String label;
        private URL url;
        /**
         * At most one offset is set by the constructor; the other stays at -1, which
         * updateProgress never treats as crossed.
         */
        private long offsetMillis = -1;
        private float offsetPercent = -1;

        public ProgressEvent(String label, URL url) {
            this.label = label;
            this.url = url;

            try {
                // A label recognised as a time offset is converted to milliseconds by
                // ClipboardUtils, and a percent label such as 25% has the sign stripped and
                // becomes 25.0. Any other label, or a parse exception, leaves both offsets at -1
                // and only logs a warning.
                if (ClipboardUtils.isTimeOffset(this.label)) {
                    offsetMillis = ClipboardUtils.parseTimeOffset(this.label);
                } else if (ClipboardUtils.isPercentOffset(this.label)) {
                    offsetPercent = Float.parseFloat(this.label.replace("%", ""));
                } else {
                    VampUtils.logWarning("progress parse err.");
                }
            } catch (Exception e) {
                VampUtils.logWarning("progress parse err.");
            }
        }
    }
}
