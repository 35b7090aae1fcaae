/*
 * Writes SDK messages to the Android log under the single tag VAMP, at debug, warning and error
 * levels.
 */
package jp.obnotia.vamp.internal;

import android.util.Log;

/**
 * The SDK's log output, all under one tag.
 */
public final class VampLog {
    public static final String TAG = "VAMP";

    private VampLog() {
    }

    public static void logDebug(String message) {
        // String.valueOf turns a null message into the text "null", since Log rejects a null
        // message.
        Log.d(TAG, String.valueOf(message));
    }

    public static void logWarning(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void logWarningWithCause(String message, Throwable cause) {
        Log.w(TAG, String.valueOf(message), cause);
    }

    public static void logErrorWithCause(String message, Throwable cause) {
        Log.e(TAG, String.valueOf(message), cause);
    }
}
