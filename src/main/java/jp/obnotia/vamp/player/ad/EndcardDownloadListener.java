package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.VampUtils;

/**
 * Tracks an endcard download; no outcome reaches resultListener, so a failed endcard never fails
 * the ad.
 */
final class EndcardDownloadListener implements jp.obnotia.vamp.player.vast.MediaDownloadTask.DownloadListener{
	private String url;
    private jp.obnotia.vamp.player.data.AdInfo adInfo;
    private AdRequestController controller;

    EndcardDownloadListener(AdRequestController controller ,String url ,jp.obnotia.vamp.player.data.AdInfo adInfo){
         this.controller = controller;
       this.url = url;
       this.adInfo = adInfo;
    }

    @Override
    public final void onSuccess() {
        VampUtils.logDebug("download of endcard finished...");
        (new StringBuilder("Finished download(endcard): ")).append(this.url);
        // Records the cache path on the ad when the file landed; the result is ignored.
        AdRequestController.tryCacheEndcard(adInfo);
    }

    @Override
    public final void onFailure() {
        VampUtils.logDebug("download of endcard failed...");
        (new StringBuilder("Failed download(endcard): ")).append(this.url);
    }
    
}
