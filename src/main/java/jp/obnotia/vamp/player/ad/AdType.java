package jp.obnotia.vamp.player.ad;

/**
 * How an ad's endcard is shown: as a web page, or not at all.
 */
public enum AdType {
    NONE, WEBVIEW
}
