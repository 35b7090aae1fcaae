package jp.obnotia.vamp.player.vast;

import java.io.Serializable;

/**
 * A VAST creative of the ad; the parser keeps one per creative and marks the linear (video) one.
 */
public final class Creative implements Serializable {
}
