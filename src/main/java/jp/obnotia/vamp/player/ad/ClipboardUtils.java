/*
 * Static helpers: regex checks and parsing of VAST offset strings, an emptiness test, and a plain
 * text copy to the system clipboard.
 */
package jp.obnotia.vamp.player.ad;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: VAST offsets ("HH:MM:SS[.mmm]" or "NN%"), emptiness and the clipboard.
 */
public final class ClipboardUtils {
    /**
     * Hours may have any number of digits, minutes and seconds exactly two, and the optional
     * fraction one to three digits.
     */
    private static final Pattern TIME_OFFSET = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:\\.(\\d{1,3}))?");
    private static final Pattern PERCENT_OFFSET = Pattern.compile("\\d+(\\.\\d+)?%");

    private ClipboardUtils() {
    }

    public static boolean isTimeOffset(String text) {
        return text != null && TIME_OFFSET.matcher(text.trim()).matches();
    }

    /** The time offset in milliseconds, e.g. "00:00:05.5" gives 5500. */
    public static long parseTimeOffset(String text) {
        Matcher m = TIME_OFFSET.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException(text);
        }
        // The fraction is padded to three digits and cut, so ".05" gives 50 ms and ".5" gives 500.
        // For "01:02:03" the sum is (62 * 60 + 3) * 1000 = 3723000.
        long millis = m.group(4) == null ? 0 : Long.parseLong((m.group(4) + "00").substring(0, 3));
        return ((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 60
                + Long.parseLong(m.group(3))) * 1000 + millis;
    }

    public static boolean isPercentOffset(String text) {
        return text != null && PERCENT_OFFSET.matcher(text.trim()).matches();
    }

    /**
     * Text made only of whitespace counts as not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(text, text));
    }
}
