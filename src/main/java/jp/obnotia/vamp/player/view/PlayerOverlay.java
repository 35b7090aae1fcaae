/*
 * Builds the controller layer drawn over the player: a top bar with a close button and a countdown
 * circle, a transparent tap area filling the middle, and a bottom row with sound icons and an
 * optional text or install button. loadAd parses ad data into label texts, an optional web end
 * card and the install button; showEndState and showPlayState then switch which parts are visible.
 * Taps and events are identified by tag strings such as close_button, install_button and
 * show_endcard. autoMode picks the install button label and, in the end state, makes the overlay
 * emit install_button by itself.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.ad.AdType;
import jp.obnotia.vamp.player.ad.ClipboardUtils;

/**
 * プレイヤーコントローラ用のビューコンテナです。
 * <p>コントローラ用のビューを管理します。
 */
public final class PlayerOverlay extends BaseView {

    /**
     * コンストラクタです。
     *
     * @param context コンテキスト
     */
    public PlayerOverlay(@android.support.annotation.NonNull final Context context) {
        super(context);
    }

    // ----------------------------------------
    // Overrides.

    /**
     * このビューを破棄します。
     */
    @Override
    public final void release() {
        // The close button is only dropped, while the end card gets its own release before the
        // base release runs.
        if (this.closeButton != null) this.closeButton = null;
        // リリース
        if (this.endCardView != null) {
            this.endCardView.release();
            this.endCardView = null;
        }
        super.release();
    }

    /**
     * 初期化します。
     *
     * @param context コンテキスト
     */
    @Override
    protected final void setupViews(@android.support.annotation.NonNull final Context context) {

        // このビューの親ビューはPlayerContainerである。
        // PlayerContainerには、MediaPlayerと生成されたサムネイルのビューが所有されている。
        this.setMotionEventSplittingEnabled(false);
        // Transparent, so the video and thumbnail underneath stay visible wherever no control is
        // drawn.
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);


        // サイズ指定(FILL_PARENT, FILL_PARENT)
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        final LinearLayout.LayoutParams groupParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final LinearLayout baseArea = new LinearLayout(context);
        baseArea.setOrientation(LinearLayout.VERTICAL);
        // The vertical stack holds the top bar, then the tap area, then the bottom content row.
        this.addView(baseArea, params);
        final FrameLayout topBar = new FrameLayout(context);
        topBar.setBackgroundColor(Color.TRANSPARENT);
        baseArea.addView(topBar, groupParams);

        // コントロールエリア(背景透過)を生成する。
        this.clickableArea = new FrameLayout(context);
        this.setupClickable(this.clickableArea, "clickable_area", true);
        this.clickableArea.setBackgroundColor(Color.TRANSPARENT);
        this.clickableArea.setVisibility(View.VISIBLE);
        final LinearLayout.LayoutParams weightParams =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        // Height 0 with weight 1 lets the tap area take all height left between the top bar and
        // the bottom row.
        weightParams.weight = 1.0f;
        baseArea.addView(this.clickableArea, weightParams);
        this.contentLayout = new FrameLayout(context);
        this.contentLayout.setBackgroundColor(Color.TRANSPARENT);
        baseArea.addView(this.contentLayout, groupParams);


        // サイズ計測
        final float scale = this.getResources().getDisplayMetrics().density;
        final int imageSize = (int) (35f * scale);
        final int padding = (int) Math.floor(5f * scale);
        final int margin = (int) Math.floor(5f * scale);
        final int timerSize = (int) (30f * scale);
        final int timerPadding = (int) Math.floor(0f * scale);
        final int timerMargin = (int) Math.floor(5f * scale);

        // ----------------------------------------
        // 右上ボタンを追加する。

        // ---------- 押下で終了ボタンを配置する。
        // 右上にCloseボタンを配置する。
        // デフォルトは非表示である。
        this.closeButton = new ImageView(context);
        this.setupClickable(this.closeButton, "close_button", false);
        // Placed at top-end, the right side in left-to-right layouts; it stays hidden until
        // showEndState.
        this.setIconLayout(this.closeButton, Gravity.END | Gravity.TOP, imageSize, padding, margin);
        this.closeButton.setVisibility(View.INVISIBLE);
        topBar.addView(this.closeButton);
        // 画像を設定する。
        this.setAssetImage(this.closeButton, "adgp_vamp_close.png");


        // ----------------------------------------
        // 各アイコンを追加する。

        // アイコン表示エリアを配置する。
        // デフォルトは非表示である。
        this.soundLayout = new FrameLayout(context);
        this.soundLayout.setBackgroundColor(Color.TRANSPARENT);
        this.soundLayout.setVisibility(View.INVISIBLE);
        final FrameLayout.LayoutParams soundParams =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The sound icons sit at the bottom-start of the bottom row; the whole group stays hidden
        // until showPlayState.
        soundParams.gravity = Gravity.START | Gravity.BOTTOM;
        this.soundLayout.setLayoutParams(soundParams);
        this.contentLayout.addView(this.soundLayout, soundParams);

        // Mute/UnMute
        this.soundOffIcon = new ImageView(context);
        // Both icons occupy the same centred spot in one frame and start invisible, so which one
        // shows is decided elsewhere.
        this.setIconLayout(this.soundOffIcon, Gravity.CENTER, imageSize, padding, margin);
        this.soundOffIcon.setVisibility(View.INVISIBLE);
        this.soundLayout.addView(this.soundOffIcon);
        this.setAssetImage(this.soundOffIcon, "adgp_vamp_soundoff.png");
        this.soundOnIcon = new ImageView(context);
        this.setIconLayout(this.soundOnIcon, Gravity.CENTER, imageSize, padding, margin);
        this.soundOnIcon.setVisibility(View.INVISIBLE);
        this.soundLayout.addView(this.soundOnIcon);
        this.setAssetImage(this.soundOnIcon, "adgp_vamp_soundon.png");

        // タイマーエリアを配置する。
        // 左上隅に表示する。
        // デフォルトは非表示である。
        this.countdownText = new TextView(context);
        this.countdownText.setTextColor(Color.WHITE);
        this.countdownText.setTextSize(14f);
        this.countdownText.setPadding(timerPadding, timerPadding, timerPadding, timerPadding);
        this.countdownText.setGravity(Gravity.CENTER);
        this.countdownText.setVisibility(View.INVISIBLE);
        final GradientDrawable countdownBackground = new GradientDrawable();
        countdownBackground.setShape(GradientDrawable.OVAL);
        // The countdown circle is half-transparent black (alpha 0x80 of 0xFF) with a 1 px white
        // outline.
        countdownBackground.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
        countdownBackground.setStroke(1, Color.WHITE);
        VampUtils.setBackground(this.countdownText, countdownBackground);
        final FrameLayout.LayoutParams countdownParams =
                new FrameLayout.LayoutParams(timerSize, timerSize);
        countdownParams.gravity = Gravity.LEFT | Gravity.TOP;
        countdownParams.setMargins(timerMargin, timerMargin, timerMargin, timerMargin);
        // The countdown sits in the top-left corner of the top bar, opposite the close button.
        topBar.addView(this.countdownText, countdownParams);
    }

    /**
     * クリックエリアの下にテキスト表示する。
     * null/空文字指定でテキストを消します。
     *
     * @param text テキスト
     */
    @Override
    public final void setClickableText(final String text) {
        // The text view is created once and reused; null or empty text removes and forgets it, so
        // the next non-empty call builds a new one.
        if (text != null && text.length() > 0) {
            if (this.clickableText == null) {
                this.clickableText = createTextButton(Gravity.BOTTOM | Gravity.RIGHT, text, this.contentLayout, 5, 5, 100);
                this.setupClickable(this.clickableText, "clickable_text", true);
            }
            this.clickableText.setText(text);
        } else if (this.clickableText != null) {
            VampUtils.removeFromParent(this.clickableText);
            this.clickableText = null;
        }
    }

    /**
     * 広告データを読み込みます。
     * <p>広告データからクリック挙動に関わるテキストやメタデータを設定します。
     *
     * @param data     広告データ
     * @param autoMode オートモード設定
     */
    public final void loadAd(final String data, final boolean autoMode) {
        // オートモードを保存
        this.autoMode = autoMode;
        final Context context = this.getContext();
        // 広告データをパースする。
        final HashMap<String, String> adData = VampUtils.parseAdData(context, data);
        // タイプを判定する。
        final AdType type = VampUtils.getAdType(adData);
        // The whole parsed map is written to the debug log.
        VampUtils.logDebug(adData.toString());

        // ----------------------------------------
        // get label text.
        {
            // button_wait
            String buttonWait = adData.get("button_wait");
            // Missing labels become empty strings, which later keep the install button from being
            // created.
            buttonWaitText = buttonWait != null ? buttonWait : "";
            // button_auto
            String textAuto = adData.get("button_auto");
            buttonAutoText = textAuto != null ? textAuto : "";
        }

        // Only WEBVIEW ads get an end card; for other types an end card from an earlier call is
        // left untouched.
        if (type == AdType.WEBVIEW) {
            // The listener below reaches the overlay through this local and reads endCardView at
            // tap time, so it acts on the current end card.
            PlayerOverlay overlay = this;
            // ----------------------------------------
            // Webビューを読み込む。

            // エンドカードを載せるレイヤーとして、WebPageViewを生成し、このビューに追加する。
            // An end card from an earlier loadAd is released (and removed) first.
            if (this.endCardView != null) {
                this.endCardView.release();
            }
            this.endCardView = new WebPageView(context, new ControlBar.ControlListener() {

                @Override
                public final void onClose() {
                    // To close.
                    overlay.dispatchClickEvent("close_button");
                }

                @Override
                public final void onMenuItemSelected(int index) {
                    // Index 0 reloads the page, 1 copies its URL and shows a toast, 2 hands the
                    // URL to VampUtils.openUrl and logs a warning on failure; other indexes are
                    // ignored.
                    switch (index) {
                        case 0:
                            overlay.endCardView.reloadPage();
                            break;
                        case 1:
                            ClipboardUtils.copyToClipboard(context, overlay.endCardView.getUrl());
                            Toast.makeText(context, "リンクをコピーしました。", Toast.LENGTH_SHORT).show();
                            break;
                        case 2:
                            if(! VampUtils.openUrl(context, overlay.endCardView.getUrl(), false)) {
                                VampUtils.logWarning("launch failed.");
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            // 一旦非表示にしておき、再生終了後に表示に切り替える。
            this.endCardView.setVisibility(View.INVISIBLE);
            final FrameLayout.LayoutParams endCardParams =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            endCardParams.gravity = Gravity.CENTER;
            // Added after the control stack, so when visible it covers every control; its own
            // control bar's onClose sends close_button instead.
            this.addView(this.endCardView, endCardParams);

            // ----------------------------------------
            String url = adData.get("url");
            // A missing url loads an empty string.
            this.endCardView.loadUrl(url != null ? url : "");
            // ----------------------------------------
        }


        // An install button from an earlier call is removed first, so at most one exists; a new
        // one is built only when both labels are non-empty.
        if (installButton != null) {
            VampUtils.removeFromParent(installButton);
            installButton = null;
        }
        if (buttonWaitText != null && buttonWaitText.length() > 0 && buttonAutoText != null && buttonAutoText.length() > 0) {
            installButton = createTextButton(Gravity.BOTTOM | Gravity.RIGHT, this.autoMode ? buttonAutoText : buttonWaitText, this.contentLayout, 5, 5, 100);
            this.setupClickable(installButton, "install_button", true);
            // The install button takes the same bottom-right spot, so the clickable text is
            // hidden.
            if (this.clickableText != null) {
                this.clickableText.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Set auto mode
     *
     * @param autoMode to set
     */
    public final void setAutoMode(final boolean autoMode) {
        // オートモードを保存
        this.autoMode = autoMode;
    }

    /**
     * Set end state.
     */
    @Override
    public final void showEndState() {
        // COUNTDOWNは非表示にする。
        this.countdownText.setVisibility(View.INVISIBLE);
        this.soundLayout.setVisibility(View.INVISIBLE);
        // クローズボタンを表示に変更する。
        this.closeButton.setVisibility(View.VISIBLE);
        // With an install button, the tap area's view tag becomes install_button and the clickable
        // text stays hidden; without one, the clickable text, if any, is shown.
        if (installButton != null) {
            // ボタンがあれば、ボタン優先
            this.clickableArea.setTag("install_button");
        } else if (this.clickableText != null) {
            // クリックテキストがあれば表示
            this.clickableText.setVisibility(View.VISIBLE);
        }
        // Webビュー(エンドカード)を表示状態にする。
        if (this.endCardView != null) {
            // エンドカード表示
            this.endCardView.setVisibility(View.VISIBLE);
            // エンドカードオープンイベント
            this.dispatchClickEvent("show_endcard");
        }
        // Auto install
        if (installButton != null && this.autoMode) {
            PlayerOverlay overlay = this;
            // Posting defers the simulated tap until after this call, running it later on the
            // looper of the thread that created the overlay; with autoMode off nothing is sent.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // ボタン押下をエミュレートする。
                    overlay.dispatchClickEvent("install_button");
                }
            });
        }
    }

    /**
     * Set play state.
     */
    @Override
    public final void showPlayState() {
        // カウントダウンとサウンドアイコンを表示し、クローズボタンを隠す。
        this.countdownText.setVisibility(View.VISIBLE);
        // Reverses showEndState; the tap area's tag is restored only when an install button
        // exists, since only then was it changed.
        this.soundLayout.setVisibility(View.VISIBLE);
        this.closeButton.setVisibility(View.INVISIBLE);
        if (installButton != null) {
            this.clickableArea.setTag("clickable_area");
        }
        if (this.clickableText != null) {
            this.clickableText.setVisibility(View.INVISIBLE);
        }
        if (this.endCardView != null) {
            this.endCardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * get auto mode.
     *
     * @return auto mode
     */
    public final boolean getAutoMode() {
        return this.autoMode;
    }

    /**
     * Toggle auto mode
     */
    public final void toggleAutoMode() {
        // toggle
        this.autoMode = !this.autoMode;
        // text change
        installButton.setText(this.autoMode ? buttonAutoText : buttonWaitText);
        // background change

        // Precondition: loadAd created the install button, since installButton is used without a
        // null check. The old background is cleared before the new one is built.
        VampUtils.setBackground(installButton, null);
        // ----------------------------------------
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Corner radius scales with the shorter screen side over 480 px: 1080x1920 gives 1080 /
        // 480 = 2.25 and a radius of 7.5 * 2.25 = 16.875 px; a side of 200 px or less uses scale
        // 1.
        final float shorterSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        float scale = shorterSide > 200f ? shorterSide / 480f : 1f;
        GradientDrawable background = new GradientDrawable();
        // Auto mode gets a white fill with black text; wait mode gets half-transparent black with
        // white text; both keep a 1 px white outline.
        if (this.autoMode) {
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(Color.WHITE);
            background.setStroke(1, Color.WHITE);
            background.setCornerRadius(15f / 2f * scale);
            installButton.setTextColor(Color.BLACK);
        } else {
            background.setShape(GradientDrawable.RECTANGLE);
            background.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
            background.setStroke(1, Color.WHITE);
            background.setCornerRadius(15f / 2f * scale);
            installButton.setTextColor(Color.WHITE);
        }
        VampUtils.setBackground(installButton, background);
    }

    /**
     * エンドカードがロードされているかを確認する。
     *
     * @return true|false
     */
    public final boolean isEndCardLoaded() {
        // True only when an end card exists and its canGoBack reports true; with no end card the
        // result is false.
        if (this.endCardView != null && this.endCardView.canGoBack()) {
            return true;
        }
        return false;
    }

    /**
     * エンドカードのページを1つ戻す。
     */
    public final void playEndCard() {
        if (this.endCardView != null) {
            // Without an end card this does nothing.
            this.endCardView.goBack();
        }
    }

    // ----------------------------------------
    // Members.
    private Handler handler = new Handler();

    // UI
    private FrameLayout contentLayout;
    private ImageView closeButton;

    // icons
    private FrameLayout soundLayout;

    /**
     * Null until setClickableText receives non-empty text, and null again after empty text.
     */
    private TextView clickableText;
    /**
     * Its view tag switches between clickable_area and install_button with the play and end
     * states.
     */
    private FrameLayout clickableArea;
    /**
     * Null until loadAd finds both labels; toggleAutoMode requires it to be set.
     */
    private TextView installButton;

    // Webビュー
    private WebPageView endCardView;

    // set ad text
    private String buttonWaitText;
    /**
     * Both labels are null before the first loadAd and empty strings when the ad data lacks them.
     */
    private String buttonAutoText;
    // set ad auto mode
    private boolean autoMode;
}
