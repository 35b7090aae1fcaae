/*
 * Drives one MediaPlayer at a time on the SurfaceView and reports to a single callback.
 * setVideoPath drops any earlier player, builds a new one and prepares it asynchronously. The
 * player is bound to the surface by whichever of setVideoPath or surfaceCreated runs last, and
 * surfaceDestroyed unbinds it. The prepared flag is set only by the prepared listener and cleared
 * by releasePlayer. It gates start, seekTo, isPlaying, getDuration and getCurrentPosition, so
 * before onPrepared these do nothing or give 0. While playing, the progress runnable reposts
 * itself on the handler, and pause, completion, errors and releasePlayer remove it.
 */
package jp.obnotia.vamp.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import jp.obnotia.vamp.VampUtils;
import jp.obnotia.vamp.player.VAMPPlayerError;

/**
 * Plays the ad's video (the file given by setVideoPath) with a MediaPlayer on a SurfaceView, and
 * reports to its callback: prepared, progress every 250 ms while playing, playing, finished and
 * errors. Its end-state controller is the thumbnail of the last frame, shown by
 * setControllerVisibility(VISIBLE).
 */
public final class VideoPlayerView extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Events come from the player's listeners and from start(). onPlayUpdate is sent only by
     * start() and onFinished only by completion. onError gets UNSPECIFIED for a player error and
     * FILE_NOT_FOUND when the path cannot be opened.
     */
    public interface VideoPlayerCallback {
        void onPrepared();

        /** Position and duration in ms. */
        void onPlayProgress(int position, int duration);

        /** Playback started or went on. */
        void onPlayUpdate();

        void onFinished();

        /** A replay was asked for; this view offers no replay control, so it is never sent. */
        void onReplay();

        void onError(VAMPPlayerError error);
    }

    /**
     * In milliseconds, so progress arrives about four times a second.
     */
    private static final int PROGRESS_INTERVAL = 250;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the view, and every
     * progress post runs there.
     */
    private final Handler handler = new Handler();
    private final SurfaceView surfaceView;
    private final ImageView thumbnailView;
    /**
     * Null until surfaceCreated and again after surfaceDestroyed, so a player made while it is
     * null gets its display later from surfaceCreated.
     */
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private VideoPlayerCallback callback;
    private String videoPath;
    private String thumbnailPath;
    private boolean prepared;
    /**
     * True only between a pause() that actually paused and the next start() or releasePlayer,
     * which makes resume() ignore a video that finished or never began.
     */
    private boolean pausedByCaller;
    /**
     * Kept across players, so mute() called before setVideoPath still takes effect when the next
     * player is prepared.
     */
    private boolean muted;

    /**
     * Reports once, then reposts itself. It stops by itself at the first run that finds the player
     * gone or not playing. Starting at 0 ms, one second of play gives about five reports, at 0,
     * 250, 500, 750 and 1000 ms.
     */
    private final Runnable progress = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                if (callback != null) {
                    callback.onPlayProgress(mediaPlayer.getCurrentPosition(), mediaPlayer.getDuration());
                }
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VideoPlayerView(Context context) {
        super(context);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        thumbnailView = new ImageView(context);
        // Added after the surface, so the FrameLayout draws it on top; it stays hidden until
        // setControllerVisibility shows it.
        thumbnailView.setVisibility(View.INVISIBLE);
        addView(thumbnailView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setPlayerListener(VideoPlayerCallback callback) {
        this.callback = callback;
    }

    /** Opens the video at the path and prepares it; the callback hears onPrepared when it is ready. */
    public void setVideoPath(String path) {
        // Drops the previous player and its pending progress posts first, so nothing from the old
        // video reaches the callback.
        releasePlayer();
        videoPath = path;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                // Applies a mute() that came before the player existed.
                applyVolume();
                if (callback != null) {
                    callback.onPrepared();
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player stopped by itself, so the pending progress report is removed rather
                // than left to find a stopped player.
                handler.removeCallbacks(progress);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                handler.removeCallbacks(progress);
                VampUtils.logError("media player error " + what + "/" + extra);
                if (callback != null) {
                    callback.onError(VAMPPlayerError.UNSPECIFIED);
                }
                // Returning true marks the error as handled, which per MediaPlayer keeps the
                // completion listener from also firing onFinished.
                return true;
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            // Returns at once; on success onPrepared follows, and on a failure there the error
            // listener runs instead.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            VampUtils.logError("cannot open video " + path + ": " + e);
            if (callback != null) {
                callback.onError(VAMPPlayerError.FILE_NOT_FOUND);
            }
        }
    }

    /** The view plays the same way in every state. */
    public void setState(int state) {
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void start() {
        if (prepared) {
            mediaPlayer.start();
            pausedByCaller = false;
            // Removing first keeps a second start() from running two progress chains side by side.
            handler.removeCallbacks(progress);
            handler.post(progress);
            if (callback != null) {
                callback.onPlayUpdate();
            }
        }
    }

    public void pause() {
        // Goes through isPlaying(), so pause() before preparation or after completion neither
        // touches the player nor sets pausedByCaller.
        if (isPlaying()) {
            mediaPlayer.pause();
            pausedByCaller = true;
            handler.removeCallbacks(progress);
        }
    }

    /** Plays on only what pause() stopped. */
    public void resume() {
        if (pausedByCaller) {
            start();
        }
    }

    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
    }

    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    public void mute() {
        muted = true;
        applyVolume();
    }

    public void unmute() {
        muted = false;
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // Both channels take the same gain, 0 when muted and 1 otherwise.
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Shows (VISIBLE) or hides the end-state controller. */
    public void setControllerVisibility(int visibility) {
        // Decodes the file anew on each VISIBLE call. If there is no path or no such file, the
        // view is still shown with whatever bitmap it had.
        if (visibility == View.VISIBLE && thumbnailPath != null && new File(thumbnailPath).isFile()) {
            thumbnailView.setImageBitmap(BitmapFactory.decodeFile(thumbnailPath));
        }
        // Values other than VISIBLE, such as INVISIBLE or GONE, are passed straight through.
        thumbnailView.setVisibility(visibility);
    }

    public void setThumbnailPath(String path) {
        this.thumbnailPath = path;
    }

    /** The current frame of the video as a JPEG, or null when none can be had. */
    public InputStream captureFrame() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // MediaMetadataRetriever takes microseconds while positions are in milliseconds, so
            // 1500 ms becomes 1,500,000 µs. Before preparation the position is 0, which asks for
            // the first frame.
            Bitmap frame = retriever.getFrameAtTime(getCurrentPosition() * 1000L);
            if (frame == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 82, out);
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            VampUtils.logWarning("cannot capture a frame: " + e);
            return null;
        } finally {
            try {
                // Runs on every path, including the early null return, so each retriever is
                // released once.
                retriever.release();
            } catch (Exception e) {
                // nothing to free
            }
        }
    }

    public void release() {
        releasePlayer();
        // With the callback cleared, nothing reaches the old listener after release, even if
        // setVideoPath is called again.
        callback = null;
        surfaceView.getHolder().removeCallback(this);
    }

    private void releasePlayer() {
        handler.removeCallbacks(progress);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Reset together so that a new setVideoPath starts from "not prepared, not paused".
        prepared = false;
        pausedByCaller = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            // Covers the case where setVideoPath ran before the surface existed.
            mediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            // Unbinds the player so it no longer draws into a surface that is going away; the next
            // surfaceCreated binds it again.
            mediaPlayer.setDisplay(null);
        }
    }
}
