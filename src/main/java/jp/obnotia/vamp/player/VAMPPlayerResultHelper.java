package jp.obnotia.vamp.player;

import java.util.HashMap;
import java.util.Map;

import jp.obnotia.vamp.player.data.AdInfo;

/**
 * Builds the result map handed to the listener: the ad's identifier and media URL, when known.
 */
public final class VAMPPlayerResultHelper {
    public static final String KEY_AD_ID = "adId";
    public static final String KEY_MEDIA_URL = "mediaUrl";

    private VAMPPlayerResultHelper() {
    }

    /**
     * A null ad gives an empty map. A known ad always gets both keys, even when a value is null,
     * since HashMap keeps null values.
     */
    public static Map<String, String> newResult(AdInfo ad) {
        HashMap<String, String> result = new HashMap<>();
        if (ad != null) {
            result.put(KEY_AD_ID, ad.getIdentifier());
            result.put(KEY_MEDIA_URL, ad.getMediaUrl());
        }
        return result;
    }
}
