package jp.obnotia.vamp.player.vast;

/**
 * Tracked playback events. toString gives the VAST event name, the key of VastAd's tracking URLs.
 */
public enum TrackingEvent {
    CREATIVE_VIEW("creativeView"), START("start"), FIRST_QUARTILE("firstQuartile"), MIDPOINT("midpoint"),
    THIRD_QUARTILE("thirdQuartile"), COMPLETE("complete"), MUTE("mute"), UNMUTE("unmute"), PAUSE("pause"),
    REWIND("rewind");

    private final String vastName;

    TrackingEvent(String vastName) {
        this.vastName = vastName;
    }

    @Override
    public String toString() {
        // Must equal the Tracking element's event attribute exactly, case included, or no URLs are
        // found under this key.
        return vastName;
    }
}
