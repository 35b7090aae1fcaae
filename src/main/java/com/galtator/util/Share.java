/*
 * Builds an intent that opens a prefilled post page in whatever app handles the link.
 */
package com.galtator.util;

import android.content.Intent;
import android.net.Uri;

/**
 * シェア用のIntent
 */
public class Share {

    private static final String TWITTER_INTENT_URL = "https://twitter.com/intent/tweet?text=";

    /**
     * Twitter投稿画面を開くIntent
     */
    public static Intent getPostTwitterIntent(String text) {
        // Uri.encode escapes spaces, ampersands and non-ASCII text so the whole text stays one
        // query value.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(TWITTER_INTENT_URL + Uri.encode(text)));
    }
}
