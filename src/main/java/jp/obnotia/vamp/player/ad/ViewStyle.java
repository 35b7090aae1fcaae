package jp.obnotia.vamp.player.ad;

/**
 * Look of the player's views.
 */
public final class ViewStyle {
    /** Title of the endcard page's bar until the page names itself. */
    public static String defaultTitle = "広告";

    private ViewStyle() {
    }
}
