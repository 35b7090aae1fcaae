package jp.obnotia.vamp.player.vast;

/**
 * How far an ad has played; declared in playback order, which compareTo relies on.
 */
public enum PlaybackStage {
    /**
     * Add a new stage at its place in playback, not at the end, or ordinal comparisons will go
     * wrong.
     */
    NONE, IMPRESSION, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE
}
