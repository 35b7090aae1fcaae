package jp.obnotia.vamp.player;

/**
 * Why loading or playing an ad failed.
 */
public enum VAMPPlayerError {
    /** The manifest lacks a permission the player needs. */
    SETTING_ERROR,
    /**
     * No meaning is given to UNKNOWN or UNSPECIFIED here; neither is produced in this file.
     */
    UNKNOWN,
    /** No network connection. */
    NEED_CONNECTION,
    /** The ad server failed or sent no usable ad. */
    SERVER_ERROR,
    /** The media could not be stored in or read from the cache. */
    CACHE_SERVICE_ERROR,
    UNSPECIFIED,
    /** The media is missing, on the server or in the ad. */
    FILE_NOT_FOUND,
    EXCEED_FILE_SIZE,
    HTTP_REQUEST_TIMEOUT,
    NETWORK_ERROR
}
