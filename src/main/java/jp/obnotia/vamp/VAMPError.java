package jp.obnotia.vamp;

/**
 * VAMPListener.onFail に渡すエラー.
 */
public enum VAMPError {
    /** The placement's ad settings could not be read from the ad server. */
    SERVER_ERROR,
    /** The ad network (VAMP's own player or a mediated network) could not load or show. */
    ADNETWORK_ERROR
}
