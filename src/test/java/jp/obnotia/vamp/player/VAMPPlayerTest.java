/*
 * Exercises VAMPPlayer's load and show cycle under Robolectric against StubServer. Listener
 * callbacks are captured as strings in events, and the server's recorded request paths are
 * counted. load() clears events, calls loadVAST and pumps the main looper until the expected
 * callback appears. play() builds on load() to show the ad and start VAMPPlayerActivity from the
 * recorded intent. The tests cover media caching through a VAST Wrapper, each failure code
 * reaching onFail with later loads still working, the INTERNET permission check, destroy while the
 * ad id is pending, and a full playback with tracking, end card, close and back.
 */
package jp.obnotia.vamp.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galtator.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.obnotia.vamp.player.ad.AdConfig;
import jp.obnotia.vamp.player.ad.AdIdUtils;

/** Loading and showing a VAST ad through VAMPPlayer, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class VAMPPlayerTest {
    private static final String VAST = StubServer.BASE + "vamp/vast.xml";
    private static final String ENDCARD = StubServer.BASE + "vamp/endcard.html";

    private StubServer server;
    private Activity activity;
    private VAMPPlayer player;
    private final List<String> events = new ArrayList<>();
    /**
     * Result map from the latest onReceive, read for the media URL.
     */
    private Map<String, String> received;
    private final VAMPPlayerListener listener = new VAMPPlayerListener() {
        public void onReceive(Map<String, String> r) { received = r; events.add("receive"); }
        public void onFail(Map<String, String> r, VAMPPlayerError e) { events.add("fail:" + e); }
        public void onPlay(Map<String, String> r) { events.add("play"); }
        public void onComplete(Map<String, String> r) { events.add("complete"); }
        // The canceled flag is kept in the event string, e.g. "close:true" for Back.
        public void onClose(Map<String, String> r, boolean canceled) { events.add("close:" + canceled); }
    };

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Install-time permissions, which the host grants on a device.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE);
        // A fresh player per test, destroyed in tearDown.
        player = new VAMPPlayer(activity);
        player.setPlayerListener(listener);
    }

    @After
    public void tearDown() {
        player.destroy();
        server.stop();
    }

    /**
     * Same polling as in the ad tests but without a final idle; load() adds its own.
     */
    private void await(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.met(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what + ", events " + events, System.currentTimeMillis() < end);
            shadowOf(getMainLooper()).idle();
        }
    }

    private interface Condition { boolean met(); }

    /**
     * Events are cleared first, so contains() cannot match an earlier load's callback. The
     * trailing idle lets work posted after the callback finish before state is read.
     */
    private void load(String url, String expected) throws Exception {
        events.clear();
        player.loadVAST(url, null);
        await(expected, () -> events.contains(expected));
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Prefix match, so a recorded path with anything after the given path still counts.
     */
    private int requests(String path) {
        int n = 0;
        for (String r : server.requests) if (r.startsWith(path)) n++;
        return n;
    }

    @Test
    public void loadCachesTheMediaOnce() throws Exception {
        load(VAST, "receive");
        assertTrue(player.isReady());
        assertEquals(StubServer.BASE + "vamp/video.mp4", received.get(VAMPPlayerResultHelper.KEY_MEDIA_URL));
        int downloads = requests("/vamp/video.mp4");
        // The first load may download the media at most once.
        assertTrue(downloads <= 1);

        // Again, through a VAST Wrapper that leads to the same ad.
        player.destroy();
        load(StubServer.BASE + "vamp/vast_wrapper.xml", "receive");
        // The wrapper leads back to vast.xml (2 fetches in all), while the media download count
        // stays the same, so the cached file is reused.
        assertEquals(2, requests("/vamp/vast.xml"));
        assertEquals(downloads, requests("/vamp/video.mp4"));
    }

    @Test
    public void failuresReachOnFailAndThePlayerLoadsAgain() throws Exception {
        // An error response from the server gives SERVER_ERROR.
        server.failing.add("/vamp/vast.xml");
        load(VAST, "fail:SERVER_ERROR");
        server.failing.clear();
        // Port 1 refuses the connection, which also gives SERVER_ERROR.
        load("http://127.0.0.1:1/vamp/vast.xml", "fail:SERVER_ERROR");
        // A VAST ad without usable media gives FILE_NOT_FOUND.
        load(StubServer.BASE + "vamp/vast_nomedia.xml", "fail:FILE_NOT_FOUND");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the load fails with NEED_CONNECTION. The network is restored
        // right after, for the final load.
        shadowOf(cm).setActiveNetworkInfo(null);
        load(VAST, "fail:NEED_CONNECTION");
        shadowOf(cm).setActiveNetworkInfo(network);
        // None of the failures left the player ready, and a normal load still succeeds afterwards.
        assertFalse(player.isReady());
        load(VAST, "receive");
        assertTrue(player.isReady());
    }

    @Test
    public void missingPermissionFailsEveryLoadAndDestroyWhileWaitingForTheAdIdSendsNothing() throws Exception {
        // INTERNET is denied before the player is built. Both loads fail with SETTING_ERROR and no
        // VAST fetch is made.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.INTERNET);
        player = new VAMPPlayer(activity);
        player.setPlayerListener(listener);
        load(VAST, "fail:SETTING_ERROR");
        load(VAST, "fail:SETTING_ERROR");
        assertEquals(0, requests("/vamp/vast.xml"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        player = new VAMPPlayer(activity);
        player.setPlayerListener(listener);
        events.clear();
        // Waits for the ad id to be ready, then marks it uninitialized, so the next loadVAST has
        // to wait for it.
        await("the ad id", AdIdUtils::isInitialized);
        ReflectionHelpers.setStaticField(AdIdUtils.class, "initialized", false);
        try {
            player.loadVAST(VAST, null);
            // Destroying inside that wait must cancel the load: no request and no callback.
            player.destroy();
            shadowOf(getMainLooper()).idle();
        } finally {
            // Restores the flag even on failure, since it is static and would affect later tests.
            ReflectionHelpers.setStaticField(AdIdUtils.class, "initialized", true);
        }
        assertEquals(0, requests("/vamp/vast.xml"));
        assertTrue(events.isEmpty());
    }

    /** Loads, shows and starts the player activity with the cached video known to the media player. */
    private ActivityController<VAMPPlayerActivity> play() throws Exception {
        load(VAST, "receive");
        // show() reports true for a loaded ad and starts the player activity through the host.
        assertTrue(player.show());
        shadowOf(getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VAMPPlayerActivity.class.getName(), intent.getComponent().getClassName());
        String media = ((AdConfig) intent.getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey"))
                .getVastAd().getFallbackUrl();
        // The fallback URL is the local cached file, not the remote media URL.
        assertTrue(new File(media).isFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(8000, 0));
        ActivityController<VAMPPlayerActivity> controller = Robolectric.buildActivity(VAMPPlayerActivity.class, intent).setup();
        // 1.5 s of looper time lets the player start, so onPlay fires.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        await("play", () -> events.contains("play"));
        return controller;
    }

    @Test
    public void playTracksCompletesShowsEndcardThenClosesAndBackCancels() throws Exception {
        ActivityController<VAMPPlayerActivity> controller = play();
        // 30 × 250 ms plus the 1.5 s in play() is 9 s, past the 8000 ms duration set in play().
        for (int i = 0; i < 30; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        await("complete", () -> events.contains("complete"));
        // Each VAST tracking event must reach /vamp/track/<name> on the server, and each is
        // awaited in turn.
        for (String event : new String[] {"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete"}) {
            await(event + " tracking", () -> server.received("/vamp/track/" + event));
        }

        View root = controller.get().getWindow().getDecorView();
        WebView page = find(root, WebView.class);
        // The end card shows once playback ends: the WebView's container is visible and holds
        // ENDCARD.
        assertEquals(View.VISIBLE, ((View) page.getParent()).getVisibility());
        assertEquals(ENDCARD, shadowOf(page).getLastLoadedUrl());

        // Closing from the end card is not a cancel, and it leaves the player not ready until the
        // next load.
        root.findViewWithTag("close_button").performClick();
        await("close", () -> events.contains("close:false"));
        assertEquals(Arrays.asList("receive", "play", "complete", "close:false"), events);
        assertTrue(controller.get().isFinishing());
        assertFalse(player.isReady());

        // Back during playback cancels instead.
        controller = play();
        // Back during playback reports close:true with no "complete".
        controller.get().onBackPressed();
        await("close", () -> events.contains("close:true"));
        assertEquals(Arrays.asList("receive", "play", "close:true"), events);
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match, or null if
     * there is none.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
