/*
 * Relays the player's broadcast callbacks to the controller's resultListener. Each is posted to
 * mainHandler, with a result built from the controller's adInfo at the moment the post runs.
 */
package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

final class PlayerEventListener implements AdBroadcastReceiver.ReceiverCallback {
    final AdRequestController controller;

    PlayerEventListener(AdRequestController controller){
     this.controller = controller;
    }

    @Override
    public final void onPlay() {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                // Checked when the post runs, so a release between the broadcast and this run
                // drops the event.
                if (controller.resultListener != null) {
                    controller.resultListener.onPlay(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo));
                }
            }
        });
    }

    @Override
    public final void onFailed(final VAMPPlayerError error) {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onFail(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo),
                            error);
                }
            }
        });
    }

    @Override
    public final void onClose(final boolean skipped) {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onClose(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo),
                            skipped);
                }
            }
        });
        
        // Runs at once on the calling thread, so the session ends before the posted onClose
        // reaches the listener, and a later startPlayer registers a fresh receiver.
        controller.stopSession();
    }

    @Override
    public final void onComplete() {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onComplete(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo));
                }
            }
        });
    }
    
}
