/*
 * Immutable bundle for starting the player. Its three fields are AdInfo, PlayFlag and String, all
 * Serializable, so the whole object can be serialized.
 */
package jp.obnotia.vamp.player.ad;

import java.io.Serializable;

import jp.obnotia.vamp.player.data.AdInfo;
import jp.obnotia.vamp.player.vast.VastAd;

/**
 * What VAMPPlayerActivity is started with: the ad, its playback settings and the endcard page.
 */
public final class AdConfig implements Serializable {
    private final AdInfo adInfo;
    private final PlayFlag playFlag;
    private final String endcardUrl;

    public AdConfig(AdInfo adInfo, PlayFlag playFlag, String endcardUrl) {
        this.adInfo = adInfo;
        this.playFlag = playFlag;
        this.endcardUrl = endcardUrl;
    }

    /**
     * Returns the AdInfo's own VastAd, so tracking state set through this getter is shared with
     * the AdInfo.
     */
    public VastAd getVastAd() {
        return adInfo.getVastAd();
    }

    public PlayFlag getPlayFlag() {
        return playFlag;
    }

    public String getEndcardUrl() {
        return endcardUrl;
    }
}
