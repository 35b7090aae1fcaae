package jp.obnotia.vamp.player.ad;

import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.VAMPPlayerResultHelper;

/**
 * Relays player broadcasts to resultListener on the main thread with the controller's current ad.
 */
final class PlayerEventListener implements BroadcastSession.Listener {
    final AdRequestController controller;

    PlayerEventListener(AdRequestController controller){
     this.controller = controller;
    }

    @Override
    public final void onStart() {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onPlayerStart(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo));
                }
            }
        });
    }

    @Override
    public final void onDismiss(final VAMPPlayerError error) {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onPlayerDismiss(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo),
                            error);
                }
            }
        });
    }

    @Override
    public final void onFinish(final boolean skipped) {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onPlayerFinish(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo),
                            skipped);
                }
            }
        });
        
        // Runs right after posting, so the session is stopped before the finish callback reaches
        // the listener.
        controller.stopSession();
    }

    @Override
    public final void onReceive() {
        controller.mainHandler.post(new Runnable() {
            public final void run() {
                if (controller.resultListener != null) {
                    controller.resultListener.onPlayerReceive(
                            VAMPPlayerResultHelper
                                    .newResult(controller.adInfo));
                }
                // Stopped inside the posted task, after the listener has been notified, unlike
                // onFinish.
                controller.stopSession();
            }
        });
    }
    
}
