/*
 * Turns the result of the media download started by cacheAd into the controller's final onReceive
 * or onFail.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;
import jp.obnotia.vamp.player.data.AdInfo;
import jp.obnotia.vamp.player.vast.MediaDownloadTask;

final class MediaDownloadListener implements MediaDownloadTask.DownloadListener{
	final AdRequestController controller;
	final AdInfo adInfo;
    
	MediaDownloadListener(AdRequestController controller ,AdInfo adInfo){
        this.controller = controller;
        this.adInfo = adInfo;
	}

    @Override
    public final void onSuccess() {
        VampUtils.logDebug("download of media finished...");
        // A finished download is not enough by itself: tryCacheMedia must find the entry and store
        // its path, otherwise the ad fails with CACHE_SERVICE_ERROR just as a failed download
        // does.
        if (AdRequestController.tryCacheMedia(adInfo)) {
            controller.mainHandler.post(new Runnable() {
                public final void run() {
                    if (controller.resultListener != null) {
                        controller.resultListener.onReceive(VAMPPlayerResultHelper.newResult(adInfo));
                    }
                }
            });
        } else {
            controller.mainHandler.post(new Runnable() {
                public final void run() {
                    if (controller.resultListener != null) {
                        controller.resultListener.onFail(
                                VAMPPlayerResultHelper.newResult(adInfo),
                                VAMPPlayerError.CACHE_SERVICE_ERROR);
                    }
                }
            });
        }
    }

    @Override
    public final void onFailure() {
        VampUtils.logDebug("download of media failed...");
        // Every outcome is posted to mainHandler and checks resultListener only when it runs, so a
        // release in between silences it.
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onFail(
                            VAMPPlayerResultHelper.newResult(adInfo),
                            VAMPPlayerError.CACHE_SERVICE_ERROR);
                }
            }
        });
    }
    
}
