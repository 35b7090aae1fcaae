package jp.obnotia.vamp.player.data;

import jp.obnotia.vamp.player.vast.Companion;

/**
 * A companion of the ad as an end card candidate.
 */
public final class Endcard extends Companion {
    /**
     * Adds no state of its own; it lets AdInfo list companions as end cards.
     */
    public Endcard(int width, int height, String imageUrl, String linkUrl, String endcardUrl, boolean preferred) {
        super(width, height, imageUrl, linkUrl, endcardUrl, preferred);
    }
}
