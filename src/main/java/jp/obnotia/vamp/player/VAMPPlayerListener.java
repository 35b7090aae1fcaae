package jp.obnotia.vamp.player;

import java.util.Map;

/**
 * Hears how loading and playing went; each call carries the ad's result map.
 */
public interface VAMPPlayerListener {
    void onReceive(Map<String, String> result);

    void onFail(Map<String, String> result, VAMPPlayerError error);

    void onPlay(Map<String, String> result);

    void onComplete(Map<String, String> result);

    /**
     * VAMP reports both cancelled and normal closes as onClose.
     */
    void onClose(Map<String, String> result, boolean isCanceled);
}
