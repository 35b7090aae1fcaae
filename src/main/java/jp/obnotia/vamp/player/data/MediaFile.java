/*
 * Immutable value built by AdResponseParser.readLinear for each MediaFile element that has text.
 * It is Serializable, so an AdInfo holding it in its media list can be serialized.
 */
package jp.obnotia.vamp.player.data;

import java.io.Serializable;
import java.net.URL;

/**
 * One VAST MediaFile: its URL, MIME type and size in pixels (0 when not given).
 */
public final class MediaFile implements Serializable {
    private final URL url;
    private final String mimeType;
    private final int width;
    private final int height;

    /**
     * The URL has already been validated, because a malformed one fails the parse before this
     * object is built.
     */
    public MediaFile(URL url, String mimeType, int width, int height) {
        this.url = url;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }

    public URL getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
