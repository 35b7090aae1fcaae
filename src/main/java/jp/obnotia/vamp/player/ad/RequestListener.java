/*
 * Parser callback that routes one parsed response: a redirect starts another fetch, success
 * selects the endcard and media and schedules caching, and failure reports onFail.
 */
package jp.obnotia.vamp.player.ad;

import java.net.URL;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.data.AdResponseParser;

final class RequestListener implements AdResponseParser.Listener {
    final AdRequestController controller;

    RequestListener(AdRequestController controller) {
        this.controller = controller;
    }

    @Override
    public final void onRedirect(URL requestURL) {
        controller.loadAdUrl(requestURL);
    }

    @Override
    public final void onSuccess(AdResponseParser parser) {
        VampUtils.logDebug(this.toString() + ": Ad request is running...");

        // エンドカードとメディアを選択する
        controller.adInfo = parser.getAd();
        // The endcard is chosen before the media, and tryCacheMedia records an already-cached file
        // path early; the caching itself is deferred to ResultRunnable on mainHandler.
        controller.selectEndcard(controller.adInfo);
        controller.selectMedia(controller.adInfo);
        AdRequestController.tryCacheMedia(controller.adInfo);
        
        // Post to main thread for caching
        controller.mainHandler.post(new ResultRunnable(this));
    }

    @Override
    public final void onFailure(AdResponseParser parser, VAMPPlayerError error,
            String errorMsg) {
        VampUtils.logError(error.toString() + " " + errorMsg);
        // Reported on the thread that calls onFailure, with whatever ad the parser holds.
        if (controller.resultListener != null) {
            controller.resultListener.onFail(
                    VAMPPlayerResultHelper.newResult(parser.getAd()),
                    error);
        }
    }
}
