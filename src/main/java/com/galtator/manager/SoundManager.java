/*
 * Plays looping background music through a MediaPlayer and short sound effects through a
 * SoundPool, from one lazily made instance. The constructor loads each Se resource up front and
 * keeps each sound ID at the index of its enum ordinal, where playSe looks it up. Creating the
 * instance needs App.onCreate to have run. BgmState records whether music is playing, has been
 * asked to stop, or is stopped; playBgm and stopBgm set it, and setState lets other code mark a
 * stop request.
 */
package com.galtator.manager;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.galtator.App;
import com.galtator.R;
import com.galtator.util.UserData;

/**
 * BGM（MediaPlayer）と効果音（SoundPool）の再生
 */
public class SoundManager {

    public enum BgmState {
        Playing,
        StopRequested,
        Stopped
    }

    public enum Se {
        Click(R.raw.se_click),
        Clear(R.raw.se_clear);

        private final int resId;

        Se(int resId) {
            this.resId = resId;
        }
    }

    private static SoundManager instance = null;
    public static synchronized SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    private BgmState _mState = BgmState.Stopped;
    private MediaPlayer _mBgmPlayer = null;
    private SoundPool _mSoundPool;
    /**
     * Indexed by Se.ordinal(), so Clear sits at 1; adding an Se constant grows this array and the
     * pool's stream count with it.
     */
    private int[] _mSoundIds = new int[Se.values().length];

    private SoundManager() {
        // 効果音は最初に読み込んでおく
        _mSoundPool = new SoundPool(Se.values().length, AudioManager.STREAM_MUSIC, 0);
        for (Se se : Se.values()) {
            _mSoundIds[se.ordinal()] = _mSoundPool.load(App.getInstance(), se.resId, 1);
        }
    }

    public void setState(BgmState state) {
        _mState = state;
    }

    public BgmState getState() {
        return _mState;
    }

    /**
     * BGM再生（再生中ならそのまま）。停止要求も取り消す
     */
    public static void playBgm() {
        SoundManager manager = getInstance();
        manager._mState = BgmState.Playing;
        if (manager._mBgmPlayer == null) {
            manager._mBgmPlayer = MediaPlayer.create(App.getInstance(), R.raw.bgm);
            // 再生できない環境ではnullが返る
            if (manager._mBgmPlayer == null) return;
            manager._mBgmPlayer.setLooping(true);
        }
        // A call while music is playing leaves it running instead of restarting it.
        if (!manager._mBgmPlayer.isPlaying()) {
            manager._mBgmPlayer.start();
        }
    }

    public static void stopBgm() {
        SoundManager manager = getInstance();
        manager._mState = BgmState.Stopped;
        if (manager._mBgmPlayer != null) {
            manager._mBgmPlayer.stop();
            // Released and nulled, so the next playBgm builds a fresh player.
            manager._mBgmPlayer.release();
            manager._mBgmPlayer = null;
        }
    }

    /**
     * 効果音再生（サウンドOFFなら鳴らさない）
     */
    public static void playSe(Se se) {
        // The sound setting is read on every call, so switching it off takes effect from the next
        // effect.
        if (!UserData.getSound()) return;
        SoundManager manager = getInstance();
        manager._mSoundPool.play(manager._mSoundIds[se.ordinal()], 1.0f, 1.0f, 0, 0, 1.0f);
    }
}
