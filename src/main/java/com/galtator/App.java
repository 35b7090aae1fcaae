/*
 * Holds the Application object in a static field from onCreate onward and prepares
 * TrapRectangleManager before any screen can show or hide its ad. It also offers helpers for
 * logging, the single preferences file, screen size and looking up a drawable by name. Code that
 * calls getInstance before onCreate has run gets null.
 */
package com.galtator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;

import com.galtator.manager.TrapRectangleManager;

/**
 * アプリケーションクラス。どこからでも使う共通処理をまとめる
 */
public class App extends Application {

    private static final String TAG = "galtator";
    private static final String PREFERENCES_NAME = "app_data";

    private static App instance = null;
    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the setup call, so getInstance is non-null for the rest of the process,
        // including during that call.
        instance = this;

        // トラップ用レクタングル広告の準備（show/hideより先に必要）
        TrapRectangleManager.getInstance().setup();
    }

    /**
     * ログ出力
     */
    public static void Log(String msg) {
        // String.valueOf turns a null message into the text null, so Log.d never receives null.
        Log.d(TAG, String.valueOf(msg));
    }

    /**
     * アプリ全体で使う1つの保存領域
     */
    public SharedPreferences getSharedPreferences() {
        // No-argument overload of Context's method; callers of this one all share the private file
        // app_data.
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 画面サイズ（px）
     */
    public Point getScreenSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * 名前からdrawableのリソースIDを取得（無ければ0）
     */
    public int getResourceId(String name) {
        return getResources().getIdentifier(name, "drawable", getPackageName());
    }
}
