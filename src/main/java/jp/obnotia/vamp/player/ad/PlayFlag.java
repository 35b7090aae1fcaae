package jp.obnotia.vamp.player.ad;

import java.io.Serializable;

/**
 * Playback settings of one ad; sound is on unless the server says otherwise.
 */
public final class PlayFlag implements Serializable {
    /**
     * The class is Serializable because AdConfig, which holds it, is Serializable.
     */
    private boolean soundOn = true;

    public boolean isSoundOn() {
        return soundOn;
    }

    public void setSoundOn(boolean soundOn) {
        this.soundOn = soundOn;
    }
}
