/*
 * Drives AdMovieReward under Robolectric against a local StubServer and records each listener
 * callback as a string in events, so tests can assert the exact order. A test creates an instance,
 * pumps the main looper until "ready" arrives, then shows the ad. On the VAMP path, the intent
 * that AdMovieReward starts is used to build VAMPPlayerActivity by hand. On the other path, show()
 * opens a dialog. The tests check that "reward" comes only after a full view, that "finish"
 * follows every show, and that a new "ready" follows each finish. Load failures fire no callback
 * here, so they are detected through the "galtator" log tag.
 */
package com.galtator.ad;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.galtator.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.ad.AdConfig;

/** Rewarded video as the game uses it: AdMovieReward over VAMP, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class AdMovieRewardTest {
    /**
     * A new server per test, stopped in tearDown, so each test starts with its own failing set.
     */
    private StubServer server;
    private Activity activity;
    /**
     * Callback names in arrival order; awaitEvent reads it by 1-based position.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Host activity passed to AdMovieReward; its shadow records the activities AdMovieReward
        // starts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Install-time permissions, which the host grants on a device.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private interface Condition { boolean met(); }

    /**
     * Polls every 20 ms for up to 10 s of real time and idles the main looper on each round, so
     * results posted back to it get delivered. A timeout fails with the events seen so far.
     */
    private void await(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.met(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what + ", events " + events, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
        // One more idle runs whatever the satisfying callback posted, before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** Waits until the events list has n entries, the last being the expected one. */
    private void awaitEvent(int n, String expected) throws Exception {
        // Only the count is awaited, so the assertion then fails if the n-th callback was a
        // different one, e.g. "reward" where "finish" was expected.
        await(expected, () -> events.size() >= n);
        assertEquals(expected, events.get(n - 1));
    }

    /**
     * Loading starts on construction: callers wait for "ready" without calling any load method.
     */
    private AdMovieReward create() {
        return new AdMovieReward(activity, new AdMovieReward.AdMovieRewardListener() {
            public void onFinish() { events.add("finish"); }
            public void onReady() { events.add("ready"); }
            public void onReward() { events.add("reward"); }
        });
    }

    /** Shows the loaded VAMP ad and starts its player activity, the cached video known to the media player. */
    private ActivityController<VAMPPlayerActivity> showVamp(AdMovieReward reward) {
        reward.show();
        shadowOf(getMainLooper()).idle();
        // The started intent carries the AdConfig, and its VAST ad's fallback URL is the cached
        // media file.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        String media = ((AdConfig) intent.getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey"))
                .getVastAd().getFallbackUrl();
        // Gives the shadow media player an 8000 ms duration with no preparation delay for that
        // file, so playback can run and end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // The intent is only recorded, not launched, so the player activity is built from it here.
        ActivityController<VAMPPlayerActivity> player = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        return player;
    }

    @Test
    public void vampVideoRewardsOnlyWhenWatchedToTheEnd() throws Exception {
        AdMovieReward reward = create();
        awaitEvent(1, "ready");
        assertTrue(reward.isReady());

        ActivityController<VAMPPlayerActivity> player = showVamp(reward);
        // 30 × 250 ms = 7.5 s, plus the 1.5 s in showVamp, gives 9 s, which is past the 8 s video,
        // so close comes after completion.
        for (int i = 0; i < 30; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        player.get().getWindow().getDecorView().findViewWithTag("close_button").performClick();
        // Closing after the end gives "reward" before "finish".
        awaitEvent(3, "finish");
        assertEquals(Arrays.asList("ready", "reward", "finish"), events.subList(0, 3));
        // and loads again
        awaitEvent(4, "ready");
        // Back during the second playback ends it early: "finish" with no "reward".
        showVamp(reward).get().onBackPressed();
        awaitEvent(5, "finish");
        // The whole list is compared, which proves the second show gave no reward.
        assertEquals(Arrays.asList("ready", "reward", "finish", "ready", "finish"), events);
        // Each finish is followed by another load.
        awaitEvent(6, "ready");
    }

    @Test
    public void tapjoyVideoRewardsOnlyWhenWatchedToTheEnd() throws Exception {
        // The ad server's settings for this placement name Tapjoy.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("jp.obnotia.vamp.AdServerUrl", StubServer.BASE + "vamp/tapjoy/");
        AdMovieReward reward = create();
        awaitEvent(1, "ready");
        assertTrue(reward.isReady());

        reward.show();
        // Six seconds pass before the dialog is dismissed, which counts as watched and yields
        // "reward".
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        Dialog video = ShadowDialog.getLatestDialog();
        assertTrue(video.isShowing());
        video.dismiss();
        awaitEvent(3, "finish");
        assertEquals(Arrays.asList("ready", "reward", "finish"), events.subList(0, 3));
        // and loads again
        awaitEvent(4, "ready");
        reward.show();
        shadowOf(getMainLooper()).idle();
        // Dismissed right after showing, so only "finish" should follow.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6));
        // Only the first five are compared, because the reload's "ready" may already be in events
        // after 6 s.
        assertEquals(Arrays.asList("ready", "reward", "finish", "ready", "finish"), events.subList(0, 5));
        awaitEvent(6, "ready");
    }

    @Test
    public void unknownPlacementOrFailedLoadFailsAndIsNeverReady() throws Exception {
        // A failed placement-settings fetch is logged as SERVER_ERROR, and the instance stays not
        // ready.
        server.failing.add("/vamp/placement/movie_reward.json");
        AdMovieReward unknown = create();
        await("settings failure", () -> logged("AdMovieReward >>> onFailed SERVER_ERROR"));
        assertFalse(unknown.isReady());

        server.failing.clear();
        // The settings load now, but the VAST fetch fails, which is logged as ADNETWORK_ERROR.
        server.failing.add("/vamp/vast.xml");
        AdMovieReward failed = create();
        await("load failure", () -> logged("AdMovieReward >>> onFailed ADNETWORK_ERROR"));
        assertFalse(failed.isReady());
        // show() on an ad that isn't ready starts no activity.
        failed.show();
        shadowOf(getMainLooper()).idle();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Zero events covers both instances: neither failure reaches the listener.
        assertEquals(0, events.size());
    }

    /**
     * Exact-match search of the messages captured under the "galtator" tag.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("galtator")) {
            if (message.equals(item.msg)) return true;
        }
        return false;
    }
}
