package com.galtator.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

import com.galtator.GameData;
import com.galtator.R;
import com.galtator.StubServer;
import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.AdbrixManager;
import com.galtator.manager.SoundManager;
import com.galtator.manager.StatusManager;
import com.galtator.manager.UserDataManager;
import com.google.android.gms.analytics.Tracker;
import com.igaworks.IgawCommon;
import com.tenjin.android.TenjinSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Shared set-up for the screens from the title on: the stand-in servers, fresh singletons, the BGM source. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerFlow {
    protected StubServer server;

    @Before
    public void startFlow() throws Exception {
        server = new StubServer();
        // Android grants the manifest's normal permissions at install; Robolectric does not.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // Made anew so state from an earlier test does not leak into this one.
        new StatusManager();
        new UserDataManager();
        new AdInterstitialManager();
        new AdbrixManager();
        // The BGM is held statically, so it is stopped before each test.
        SoundManager.stopBgm();
        // Recorded calls are static, so they are emptied here so that each test counts only its
        // own.
        Tracker.SENT.clear();
        IgawCommon.CALLS.clear();
        TenjinSDK.EVENTS.clear();
        // Registers the BGM resource as 60 s long; without it ShadowMediaPlayer cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.galtator/" + R.raw.bgm),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void stopFlow() {
        // Frees port 8765 for the next test's server.
        server.stop();
    }

    /** Starts an activity as the system does, up to window focus. */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // Idling runs what the activity posted while starting.
        T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** Opens the activity the given one started last. */
    @SuppressWarnings("unchecked")
    static Activity follow(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        // The class comes from the intent's component; an intent without one fails here.
        return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    /** Saves the stand-in server's questions, as a finished first start leaves them. */
    static void saveStubQuestions() throws Exception {
        GameData.load();
        // Marks stage data as loaded, as after a finished first start.
        UserDataManager.getInstance().mDidLoadStageData = true;
    }

    /** A finger tap on a row of a list or grid (down, up, then the list's click delay). */
    static void tapRow(AbsListView list, int position) {
        // Child indexes count from the first visible row, so an off-screen position gives no view.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up comes 50 ms after down, well short of a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // One second lets the list's click delay pass and its click run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
