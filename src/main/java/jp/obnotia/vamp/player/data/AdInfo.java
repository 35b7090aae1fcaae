/*
 * Mutable holder for one ad, filled by the parser through its live lists and setters. The
 * identifier also becomes the VastAd's ad id at construction. The media cache path is not kept
 * here but is written into the VastAd's fallback URL.
 */
package jp.obnotia.vamp.player.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.obnotia.vamp.player.vast.VastAd;

/**
 * One parsed ad: its media and end card choices and cache paths, plus the VastAd that tracks its
 * playback. The cached media path is the VastAd's fallback URL, which the player plays.
 */
public final class AdInfo implements Serializable {
    private final String identifier;
    private final VastAd vastAd = new VastAd();
    private final ArrayList<MediaFile> mediaFiles = new ArrayList<>();
    private final ArrayList<Endcard> endcards = new ArrayList<>();
    private Endcard selectedEndcard;
    private String mediaUrl;
    private String linkUrl;
    private String endcardCachePath;

    public AdInfo(String identifier) {
        this.identifier = identifier;
        vastAd.setAdId(identifier);
    }

    public String getIdentifier() {
        return identifier;
    }

    public VastAd getVastAd() {
        return vastAd;
    }

    /**
     * Returns the backing list itself, and AdResponseParser adds to it directly.
     */
    public List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<Endcard> getEndcards() {
        return endcards;
    }

    public Endcard getSelectedEndcard() {
        return selectedEndcard;
    }

    public void setSelectedEndcard(Endcard endcard) {
        this.selectedEndcard = endcard;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public void setMediaCachePath(String path) {
        vastAd.setFallbackUrl(path);
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public void setEndcardCachePath(String path) {
        this.endcardCachePath = path;
    }

    /**
     * Empties both lists, drops the endcard choice and releases the VastAd. The identifier and
     * media URL are kept, so getIdentifier and getMediaUrl still answer afterwards.
     */
    public void release() {
        vastAd.release();
        mediaFiles.clear();
        endcards.clear();
        selectedEndcard = null;
    }
}
