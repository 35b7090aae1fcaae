package jp.obnotia.vamp.player.vast;

import java.io.Serializable;

/**
 * A VAST companion: an image (with its click-through link) or a page to show after the video.
 * Preferred is a companion meant as the end card (VAST renderingMode "end-card").
 */
public class Companion implements Serializable {
    private final int width;
    private final int height;
    private final String imageUrl;
    private final String linkUrl;
    private final String endcardUrl;
    private final boolean preferred;

    /**
     * Any of the three URLs may be null when the VAST companion lacks that element. Width and
     * height are 0 when unknown.
     */
    public Companion(int width, int height, String imageUrl, String linkUrl, String endcardUrl, boolean preferred) {
        this.width = width;
        this.height = height;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.endcardUrl = endcardUrl;
        this.preferred = preferred;
    }

    /**
     * The getters are final, so a subclass such as Endcard cannot change what a companion reports.
     */
    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getLinkUrl() {
        return linkUrl;
    }

    public final String getEndcardUrl() {
        return endcardUrl;
    }

    public final boolean isPreferred() {
        return preferred;
    }
}
