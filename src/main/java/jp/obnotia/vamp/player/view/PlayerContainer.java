/*
 * Hosts a video player and a thumbnail image in a black full-size frame, stacks a controller view
 * on top, and turns player and controller callbacks into ad tracking calls and listener events.
 * setAdConfig supplies the VastAd, which tracks playback stages and keeps the saved position, and
 * the PlayFlag, which keeps the sound state. Most callbacks dereference both, so a non-null config
 * must be set before playback. The visible flag selects between the end state (show, true) and the
 * play state (hide, false). A PlayerListener, when set, takes over the prepared and replay steps
 * that are otherwise handled here.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.VAMPPlayerError;
import jp.obnotia.vamp.player.ad.AdConfig;
import jp.obnotia.vamp.player.ad.ClipboardUtils;
import jp.obnotia.vamp.player.ad.MediaCache;
import jp.obnotia.vamp.player.ad.PlayFlag;
import jp.obnotia.vamp.player.vast.PlaybackStage;
import jp.obnotia.vamp.player.vast.VastAd;

/**
 * VAMPプレイヤーのメインビューです。
 * <p>メディア再生中に表示されるビューです。
 */
public final class PlayerContainer extends FrameLayout implements VideoPlayerView.VideoPlayerCallback, BaseView.BaseViewListener {

    /**
     * プレイヤー再生状態の入出力インターフェースです。
     */
    public interface PlayerListener {

        /**
         * 再生の準備完了
         */
        void onPrepared();

        /**
         * 再生中
         */
        void onPlayUpdate();

        /**
         * 再生完了
         *
         * @param first 初めて再生完了に達した場合はtrue
         */
        void onCompleted(boolean first);

        /**
         * リプレイ
         */
        void onReplayStart();

        /**
         * クリックイベント
         *
         * @param tag クリックイベント名
         */
        void onCtlClickEvent(String tag);

        /**
         * エラーイベント
         *
         * @param error エラーイベント
         */
        void onError(VAMPPlayerError error);
    }

    /**
     * コンストラクタです。
     */
    public PlayerContainer(@NonNull final Context context) {
        // このビューがメインビューになる。
        super(context);
        // Black fills any area the video does not cover; touches are not split across children and
        // no child takes focus.
        this.setBackgroundColor(Color.BLACK);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        this.setMotionEventSplittingEnabled(false);
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // ----------------------------------------
        // プレイヤーの配置（ビデオレイヤー）
        // サイズ設定（FILL_PARENT, FILL_PARENT）
        final FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // Addメイン
        this.videoPlayer = new VideoPlayerView(context);
        // Registering here makes this container the receiver of the player's callbacks implemented
        // below.
        this.videoPlayer.setPlayerListener(this);
        this.addView(this.videoPlayer, params);
        // サムネイル
        this.thumbnailView = new ImageView(context);
        this.thumbnailView.setBackgroundColor(Color.BLACK);
        this.thumbnailView.setVisibility(View.INVISIBLE);
        // Added after the video, so it draws above it; it stays invisible until show finds and
        // decodes a thumbnail file.
        this.addView(this.thumbnailView, params);
    }

    /**
     * このビューを破棄します。
     * 登録されているリスナ等の破棄が行われます。
     */
    public final void release() {
        // 再生状態のリセット
        if(this.videoPlayer != null) {
            // Release order is player, then controller view, then thumbnail bitmap; each field is
            // nulled, so a second release skips it.
            this.videoPlayer.release();
            this.videoPlayer = null;
        }
        if(this.contentView != null) {
            this.contentView.release();
            this.contentView = null;
        }
        if(this.thumbnailView != null) {
            final Drawable drawable = this.thumbnailView.getDrawable();
            if(drawable != null && drawable instanceof BitmapDrawable) {
                final Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                if(bitmap != null) {
                    // Frees the pixels of the bitmap decoded in show; the drawable is cleared next
                    // so the view never draws a recycled bitmap.
                    bitmap.recycle();
                }
            }
            this.thumbnailView.setImageDrawable(null);
            this.thumbnailView = null;
        }
        this.listener = null;
        // After this, videoPlayer is null, so methods that use it without a check, such as
        // isPlaying, pause and setPlayerState, must not be called.
        VampUtils.removeFromParent(this);
    }

    /**
     * プレイヤーの状態を設定します。
     *
     * @param stage プレイヤー再生状態インデックス
     */
    public final void setPlayerState(final int stage) {
        this.videoPlayer.setState(stage);
    }

    /**
     * 進捗イベントです。
     * 再生再生位置(msec)と再生全体(msec)が通知されます。
     *
     * @param position 現在の再生位置(msec)
     * @param duration 再生全体の長さ(msec)
     */
    @Override
    public final void onPlayProgress(final int position, final int duration) {

        // Fraction of the clip played, e.g. 3000 ms of 12000 ms gives 0.25; the progress percent
        // at the end rounds it up, so 0.251 is sent as 26.
        final float quartile = position / (float) duration;
        // The current position is stored through setSavedPosition. getSavedPosition later supplies
        // the seek target in onPrepared and toggleVisibility.
        this.playbackTracker.setSavedPosition(position);
        // The timer only updates with a positive duration; remaining seconds are truncated, e.g.
        // (12000 - 4500) / 1000 = 7.
        if (duration > 0) {
            // get remaining time.
            int remain = (duration - position) / 1000;
            // コントロールエリアのタイマーを更新する。
            if(this.contentView != null) {
                this.contentView.setRemainingTime(remain);
            }
        }

        // イベントトラッキング
        final PlaybackStage playbackStage = this.playbackTracker.getPlaybackState();
        // ----------
        if (playbackStage.compareTo(PlaybackStage.START) < 0 && position > 1000) {
            // Compares by PlaybackStage order, so any stage before START qualifies; impression and
            // start go out together once playback passes 1000 ms.
            this.playbackTracker.onImpression();
            this.playbackTracker.onStart();
        }
        // ----------
        else if (playbackStage == PlaybackStage.START && quartile > 0.25) {
            // Because of the else-if chain, one progress event fires at most one of these tracker
            // calls; a jump from START to 0.8 fires only onFirstQuartile on that event.
            this.playbackTracker.onFirstQuartile();
        }
        // ----------
        else if (playbackStage == PlaybackStage.FIRST_QUARTILE && quartile > 0.5) {
            this.playbackTracker.onMidpoint();
        }
        // ----------
        else if (playbackStage == PlaybackStage.MIDPOINT && quartile > 0.75) {
            this.playbackTracker.onThirdQuartile();
        }

        // トラッキングイベント -> 進捗イベント更新
        if(playbackStage != PlaybackStage.COMPLETE) {
            // Check and send progress event
            this.playbackTracker.updateProgress(position, (int)Math.ceil(quartile * 100));
        }
    }

    /**
     * クリックイベントです。
     *
     * @param tag クリックイベント名
     */
    @Override
    public final void onClickEvent(final String tag) {
        // With no listener set, the click tag is dropped.
        if(this.listener != null) {
            this.listener.onCtlClickEvent(tag);
        }
    }

    /**
     * エラーイベントです。
     *
     * @param error エラーイベント
     */
    @Override
    public final void onError(final VAMPPlayerError error) {
        // Also reached from setAdConfig with a null config; without a listener the error is
        // dropped.
        if(this.listener != null) {
            this.listener.onError(error);
        }
    }

    /**
     * 広告設定を設定します。
     *
     * @param config 広告設定
     */
    public final void setAdConfig(final AdConfig config) {
        // The config is stored even when null; tracker and flag are then cleared, so callbacks
        // that use them need a later non-null config.
        this.adConfig = config;
        if (this.adConfig == null) {
            this.playbackTracker = null;
            this.playFlag = null;
            VampUtils.logError("set ad configuration is null.");
            this.onError(VAMPPlayerError.UNSPECIFIED);
        } else {
            this.playbackTracker = this.adConfig.getVastAd();
            this.playFlag = this.adConfig.getPlayFlag();
            this.videoPlayer.setVideoPath(this.playbackTracker.getResolvedClickUrl());
            // アドネットワーク
            if (this.contentView != null && !ClipboardUtils.isEmpty(this.playbackTracker.getAdSystem())) {
                // Only an already attached content view gets the ad system text, so setContentView
                // has to come before this call for the text to appear.
                this.contentView.setClickableText(this.playbackTracker.getAdSystem());
            }
        }
    }

    /**
     * 状態リスナを設定します。nullで解除されます。
     * リスナが設定された場合は、表示/非表示の制御は外部で行われます。
     *
     * @param listener 状態リスナ
     */
    public final void setListener(final PlayerListener listener) {
        // With a listener set, onPrepared and onReplay hand control to it instead of calling
        // toggleVisibility and hide.
        this.listener = listener;
    }

    /**
     * コンテンツビューを設定します。
     *
     * @param contentView コンテンツビュー
     */
    public final void setContentView(final BaseView contentView) {
        // 現在のビューを廃棄する。
        if (this.contentView != null) {
            // The replaced view is unregistered and detached but not released here; release only
            // handles the current one.
            this.contentView.setViewListener(null);
            VampUtils.removeFromParent(this.contentView );
            this.contentView = null;
        }
        this.contentView = contentView;
        // A null argument fails here, so a view is required; added last, it draws above the video
        // and the thumbnail.
        this.contentView.setViewListener(this);

        // サイズ設定（FILL_PARENT * FILL_PARENT）
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.addView(this.contentView, params);
    }

    /**
     * プレイヤーが再生中か否かを示します。
     *
     * @return true:再生中/false:停止中
     */
    public final boolean isPlaying() {
        return this.videoPlayer.isPlaying();
    }

    /**
     * ------------------------------------------------------------
     * コントローラを終了状態の表示に切り替えます。
     * ------------------------------------------------------------
     */
    public final void show() {
        // コンテンツビューを表示状態にする。
        this.visible = true;
        // Enters the end state: the controller shows its end layout and the player rewinds to 0;
        // the thumbnail code below needs a tracker from setAdConfig.
        if(this.contentView != null) {
            this.contentView.showEndState();
        }
        if(this.videoPlayer != null) {
            this.videoPlayer.setControllerVisibility(View.VISIBLE);
            this.videoPlayer.seekTo(0);
        }
        if(this.thumbnailView != null) {
            // サムネイルの設定
            final String filepath = this.playbackTracker.getAdId();
            // filepath
            if (!this.thumbnailLoaded && filepath != null && filepath.length() > 0) {
                // The thumbnail is decoded at most once; while the file named by getAdId is
                // missing, thumbnailLoaded stays false and each show tries again.
                final File file = new File(filepath);
                if (file.exists()) {
                    this.thumbnailView.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
                    this.thumbnailLoaded = true;
                } else {
                    // not exists cache file.
                    this.thumbnailView.setImageBitmap(null);
                }
            }
            // サムネイルの表示
            if (this.thumbnailLoaded) {
                // The image is shown only after a successful load; otherwise the view stays
                // invisible and the paused video shows through.
                this.thumbnailView.setVisibility(View.VISIBLE);
            } else {
                this.thumbnailView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * ------------------------------------------------------------
     * コントローラを再生中の表示に切り替えます。
     * ------------------------------------------------------------
     */
    public final void hide() {
        // コンテンツビューを非表示状態にする。
        this.visible = false;
        // 再生中のコントローラ
        if(this.contentView != null) {
            // Enters the play state: the controller switches to its play layout and the thumbnail
            // hides; playback itself is not started here.
            this.contentView.showPlayState();
        }
        if(this.videoPlayer != null) {
            this.videoPlayer.setControllerVisibility(View.INVISIBLE);
        }
        if(this.thumbnailView != null) {
            this.thumbnailView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * コントローラの表示を切り替えます。
     */
    public final void toggleVisibility() {
        // This does not flip visible; show and hide set it. The end state rewinds to 0, while the
        // play state resumes from the position stored through setSavedPosition.
        if (this.visible) {
            // In the end state this repeats show and keeps the player at 0.
            this.show();
            this.videoPlayer.seekTo(0);
        } else {
            // The play-state path: the first onPrepared without a listener lands here since
            // visible starts false, so playback resumes from the saved position and starts.
            this.hide();
            this.videoPlayer.seekTo((int) this.playbackTracker.getSavedPosition());
            this.videoPlayer.start();
        }
    }

    /**
     * 再生中であれば一時停止し、再生位置を記録します。
     */
    public final void pause() {
        // onPause is reported only when the player was actually playing, so repeated pause calls
        // send one event.
        if (this.videoPlayer.isPlaying()) {
            // 一時停止する。
            this.videoPlayer.pause();
            // 一時停止イベント
            this.playbackTracker.onPause();
        }
        // In the end state the full duration is saved, so a later onPrepared or toggleVisibility
        // seeks to the end; in the play state the current position is saved.
        if (this.visible) {
            this.playbackTracker.setSavedPosition(this.videoPlayer.getDuration());
        } else {
            this.playbackTracker.setSavedPosition(this.videoPlayer.getCurrentPosition());
        }
    }

    /**
     * ビデオプレイヤーの再開処理を呼び出します。
     */
    public final void resume() {
        // Only the player is resumed; the saved position is applied by onPrepared or
        // toggleVisibility.
        this.videoPlayer.resume();
    }

    // ------------------------------------------------------------
    // イベントリスナ
    // ------------------------------------------------------------
    @Override
    public final void onPrepared() {
        // ------------------------------------------------------------
        // サウンド状態に合わせて表示を切り替える。
        if (this.playFlag.isSoundOn()) {
            // The branch follows the current flag, so onSoundOn or onSoundOff finds it already
            // matching and sends no mute or unmute tracking event; only player and icons are
            // synced.
            this.onSoundOn();
        } else {
            this.onSoundOff();
        }
        // 初期再生位置を設定する。
        this.videoPlayer.seekTo((int) this.playbackTracker.getSavedPosition());

        // 再生準備を完了する。
        if(this.listener != null) {
            // Without a listener, toggleVisibility applies the current state; from the initial
            // play state it hides the controller and starts playback.
            this.listener.onPrepared();
        } else {
            this.toggleVisibility();
        }
    }

    @Override
    public final void onFinished() {
        // サムネイルを生成してキャッシュする。
        // キャッシュファイルが存在する場合は上書きしない。
        final String videoPath = this.playbackTracker.getDescription();
        // The thumbnail name is the cache path for getFallbackUrl and getDescription plus .jpg; an
        // existing cache entry is kept, and a failed write is only logged.
        String thumbSourcePath = MediaCache.getCachePath(this.playbackTracker.getFallbackUrl(), videoPath);
        thumbSourcePath += ".jpg";
        if (!MediaCache.hasCached(thumbSourcePath, videoPath)) {
            if(!MediaCache.putStream(thumbSourcePath, videoPath, this.videoPlayer.captureFrame())) {
                VampUtils.logError(VAMPPlayerError.CACHE_SERVICE_ERROR.toString());
            }
        }
        // The player gets the cache path for that .jpg name whether or not the write succeeded.
        this.videoPlayer.setThumbnailPath(MediaCache.getCachePath(thumbSourcePath, videoPath));

        // 再生完了状態にする。
        if (this.playbackTracker.isBefore(PlaybackStage.COMPLETE)) {
            // 広告再生終了
            this.playbackTracker.onComplete();
            // Only the first finish moves the tracker to COMPLETE and reports onCompleted(true);
            // later finishes, such as after a replay, report false.
            if(this.listener != null) {
                this.listener.onCompleted(true);
            }
        } else if(this.listener != null) {
            this.listener.onCompleted(false);
        }

        // 最後の再生位置を記録する。
        if(this.videoPlayer != null) {
            // Storing the duration makes later seeks from the saved position go to the end.
            this.playbackTracker.setSavedPosition(this.videoPlayer.getDuration());
        }
    }

    @Override
    public final void onReplay() {
        // The rewind is tracked on every replay; without a listener, hide switches the controller
        // to the play state but does not start the player.
        this.playbackTracker.onRewind();

        if(this.listener != null) {
            this.listener.onReplayStart();
        } else  {
            // コントローラを非表示にする。
            this.hide();
        }
    }

    @Override
    public final void onPlayUpdate() {
        if(this.listener != null) {
            this.listener.onPlayUpdate();
        }
    }

    @Override
    public final void onSoundOn() {
        // Player and icons update on every call, but onUnmute is sent only when the flag was off,
        // so repeated sound-on taps send one event.
        this.videoPlayer.unmute();
        // ---------- コンテンツビューの更新
        if (this.contentView != null) {
            this.contentView.showSoundOn();
        }
        // ミュートフラグをオフにする。
        if (!this.playFlag.isSoundOn()) {
            // set not muted.
            this.playFlag.setSoundOn(true);
            this.playbackTracker.onUnmute();
        }
    }

    @Override
    public final void onSoundOff() {
        // Mirrors onSoundOn: onMute is sent only when the flag was on.
        this.videoPlayer.mute();
        // ---------- コンテンツビューの更新
        if (this.contentView != null) {
            this.contentView.showSoundOff();
        }
        // ミュートフラグをオンにする。
        if (this.playFlag.isSoundOn()) {
            // set muted.
            this.playFlag.setSoundOn(false);
            this.playbackTracker.onMute();
        }
    }

    // ----------------------------------------
    // Data.
    private boolean visible = false;
    /**
     * Set once show decodes the thumbnail and not reset afterwards, so the file is read at most
     * once per container.
     */
    private boolean thumbnailLoaded = false;

    // ----------------------------------------
    // Members.
    private VideoPlayerView videoPlayer;

    // Views
    private PlayerListener listener;
    private ImageView thumbnailView;
    /**
     * Released by release; setContentView only detaches a replaced one.
     */
    private BaseView contentView;

    // ----------------------------------------
    // VAST
    private AdConfig adConfig;
    /**
     * Sound state that onSoundOn and onSoundOff keep in step with the player and that onPrepared
     * restores.
     */
    private PlayFlag playFlag;
    /**
     * Also holds the saved position written by progress, pause and finish, and read when seeking
     * back in onPrepared and toggleVisibility.
     */
    private VastAd playbackTracker;
}
