/*
 * Posted by RequestListener.onSuccess to run cacheAd on mainHandler with the controller's adInfo,
 * read when it runs rather than when it was posted.
 */
package jp.obnotia.vamp.player.ad;

final class ResultRunnable implements Runnable{
    	
    private RequestListener listener;
	
    ResultRunnable(RequestListener listener){
        this.listener = listener;
	}
	
    public final void run() {
        this.listener.controller.cacheAd(this.listener.controller.adInfo);
	}

}
