/*
 * Reads and writes the user's settings and progress in the app's shared preferences, each key read
 * with its default when never written. getHintConfirmType decides how a hint is unlocked: free
 * hints first, then a review, then the questionnaire when StatusManager enables it, and a video
 * otherwise. countUp and addToAverage keep counters under keys the caller names.
 */
package com.galtator.util;

import android.content.SharedPreferences;

import com.galtator.App;
import com.galtator.manager.StatusManager;

/**
 * ユーザーの設定と進行状況（App.getSharedPreferences()に保存）
 */
public class UserData {

    private static final String KEY_SOUND = "user_sound";
    private static final String KEY_ALREADY_TUTORIAL = "user_already_tutorial";
    private static final String KEY_ALREADY_REVIEW = "user_already_review";
    private static final String KEY_HINT_COUNT = "user_hint_count";

    // 初期のヒント回数
    private static final int DEFAULT_HINT_COUNT = 3;

    /**
     * ヒントを見るための確認方法
     */
    public enum HintConfirmType {
        HintCount,
        Review,
        Qa,
        Movie
    }

    private static SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences();
    }

    public static boolean getSound() {
        return getPreferences().getBoolean(KEY_SOUND, true);
    }

    public static void toggleSound() {
        // Reads the current value, then writes its negation; because the default is true, the
        // first toggle turns sound off.
        getPreferences().edit().putBoolean(KEY_SOUND, !getSound()).apply();
    }

    public static boolean alreadyTutorial() {
        return getPreferences().getBoolean(KEY_ALREADY_TUTORIAL, false);
    }

    public static void setAlreadyTutorial() {
        getPreferences().edit().putBoolean(KEY_ALREADY_TUTORIAL, true).apply();
    }

    public static void setAlreadyReview() {
        getPreferences().edit().putBoolean(KEY_ALREADY_REVIEW, true).apply();
    }

    public static int getHintCount() {
        return getPreferences().getInt(KEY_HINT_COUNT, DEFAULT_HINT_COUNT);
    }

    public static void decrementHintCount() {
        // Writes one less than the current count, starting from 3 when nothing is stored;
        // getHintConfirmType treats any count of zero or below as used up.
        getPreferences().edit().putInt(KEY_HINT_COUNT, getHintCount() - 1).apply();
    }

    /**
     * Counts one more under the key, as AdInterstitialManager.showIfNeed does: true on every
     * interval-th count, which starts the count again.
     */
    public static boolean countUp(String key, int interval) {
        int count = getPreferences().getInt(key, 0) + 1;
        boolean reached = count >= interval;
        // With interval 3 the stored values go 1, then 2, then 0 with true returned; commit writes
        // synchronously, so the next call sees the new count.
        getPreferences().edit().putInt(key, reached ? 0 : count).commit();
        return reached;
    }

    /**
     * Adds one time (ms) to the running average kept as "average_" + name over "count_" + name
     * times, and returns the new average.
     */
    public static long addToAverage(String name, long time) {
        SharedPreferences sp = getPreferences();
        int n = sp.getInt("count_" + name, 0);
        // Integer division rounds down: an average of 100 over 2 times plus a time of 101 gives
        // (200 + 101) / 3 = 100.
        long average = (sp.getLong("average_" + name, 0) * n + time) / (n + 1);
        sp.edit().putInt("count_" + name, n + 1).putLong("average_" + name, average).commit();
        return average;
    }

    /**
     * 残りヒント回数 → レビュー → アンケート（mUseQa時） → 動画 の順
     */
    public static HintConfirmType getHintConfirmType() {
        if (getHintCount() > 0) {
            return HintConfirmType.HintCount;
        }
        if (!getPreferences().getBoolean(KEY_ALREADY_REVIEW, false)) {
            return HintConfirmType.Review;
        }
        if (StatusManager.getInstance().mUseQa) {
            return HintConfirmType.Qa;
        }
        return HintConfirmType.Movie;
    }
}
