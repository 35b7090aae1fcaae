package jp.obnotia.vamp.player.ad;

import java.util.Map;

import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * What AdRequestController reports while it loads an ad and while the player shows it.
 */
public interface AdEventListener {
    void onReceive(Map<String, String> params);

    void onDownloadStart(String downloadUrl);

    void onFail(Map<String, String> params, VAMPPlayerError error);

    void onPlay(Map<String, String> params);

    void onComplete(Map<String, String> params);

    void onClose(Map<String, String> params, boolean isCanceled);
}
