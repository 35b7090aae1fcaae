/*
 * Receives the result of the background endcard image download started by cacheAd. On success it
 * checks the cache again so the ad records the endcard's file path; on failure it only logs, and
 * the media flow is unaffected.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.data.AdInfo;
import jp.obnotia.vamp.player.vast.MediaDownloadTask;

final class EndcardDownloadListener implements MediaDownloadTask.DownloadListener{
    private AdInfo adInfo;
    private AdRequestController controller;

    EndcardDownloadListener(AdRequestController controller ,AdInfo adInfo){
         this.controller = controller;
       this.adInfo = adInfo;
    }

    @Override
    public final void onSuccess() {
        VampUtils.logDebug("download of endcard finished...");
        AdRequestController.tryCacheEndcard(adInfo);
    }

    @Override
    public final void onFailure() {
        VampUtils.logDebug("download of endcard failed...");
    }
    
}
