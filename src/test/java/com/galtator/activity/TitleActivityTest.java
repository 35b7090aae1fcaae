/*
 * Tests the title screen against the test HTTP server provided by PlayerFlow. The tests cover the
 * first load of stage data and how often it is requested, and the retry dialog on a bad or failed
 * reply. They also check the sound toggle and its saved setting, the store links, the quit dialog
 * and the hidden fortieth-tap unlock. The house-ad dialog is checked on success and on failure,
 * along with how start chooses between tutorial and stage select. Shared singletons such as
 * UserDataManager, StatusManager and SoundManager carry state between the steps of each test.
 */
package com.galtator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.StubServer;
import com.galtator.manager.SoundManager;
import com.galtator.manager.StatusManager;
import com.galtator.manager.UserDataManager;
import com.galtator.model.Question;
import com.galtator.model.Stage;
import com.galtator.util.UserData;
import com.google.android.gms.analytics.Tracker;
import com.igaworks.IgawCommon;
import com.lanrivia.sdk.LanriViaDialog;
import com.sun.net.httpserver.HttpServer;
import com.tenjin.android.TenjinSDK;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.Collections;

import static android.os.Looper.getMainLooper;
import static com.galtator.GameData.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TitleActivityTest extends PlayerFlow {
    /**
     * Fragment tag of the house-ad dialog. Its part after the prefix also appears as the
     * registration_id in the ad request.
     */
    private static final String HOUSE_AD = "lanrivia_story13_title";

    private long stageRequests() {
        // Counts only stage-data requests that carry a timestamp query.
        return server.requests.stream().filter(r -> r.startsWith("/stage/story13.json?timestamp=")).count();
    }

    @Test
    public void firstStartLoadsSavesAndCountsStageDataOnce() throws Exception {
        // windowFocusChanged(true) is applied after setup, as the screen's start logic expects.
        ActivityController<TitleActivity_> controller = Robolectric.buildActivity(TitleActivity_.class).setup().windowFocusChanged(true);
        TitleActivity title = controller.get();
        until(() -> UserDataManager.getInstance().mDidLoadStageData);
        assertEquals(1, stageRequests());
        // After the load the interstitial count is 3, the answer for stage 1, file 1 is "管理人" and
        // there are 3 stages.
        assertEquals(3, StatusManager.getInstance().mInterstitialCount);
        assertEquals("管理人", Question.getQuestion(title, 1, 1).answer);
        assertEquals(3, Stage.getStageCount(title));
        assertTrue(Tracker.SENT.stream().anyMatch(hit -> "Top".equals(hit.get("screen"))));
        assertTrue(IgawCommon.CALLS.contains("startApplication") && IgawCommon.CALLS.contains("startSession"));

        UserData.setAlreadyTutorial();
        title.findViewById(R.id.btn_start).performClick();
        SelectStageActivity stages = (SelectStageActivity) follow(title);
        assertEquals("10問", ((TextView) stages.findViewById(R.id.text_view_question_count)).getText().toString());
        assertEquals("0問", ((TextView) stages.findViewById(R.id.text_view_clear_count)).getText().toString());
        // Pausing the title ends the analytics session, which must be the last recorded call.
        controller.pause();
        assertEquals("endSession", IgawCommon.CALLS.get(IgawCommon.CALLS.size() - 1));

        open(TitleActivity_.class, null);
        // A second title screen fetches the house ad again, giving 2 ad requests, but stage data
        // stays at one request because the load flag is already set.
        until(() -> server.requests.stream().filter(r -> r.startsWith("/house_ad/ad.json")).count() == 2);
        assertEquals(1, stageRequests());
    }

    private static AlertDialog retryDialog(Dialog previous) throws Exception {
        until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // ProgressDialog extends AlertDialog, so it is excluded here, as is the dialog from
            // the previous wait.
            return d != previous && d != null && d.isShowing() && !(d instanceof ProgressDialog);
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("通信エラー", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void badReplyShowsRetryDialogAndOkRetriesUntilTheServerAnswers() throws Exception {
        // The normal server is stopped so another can bind the same port. The replacement answers
        // every path with JSON that holds only trap_count_a, which the title treats as a bad
        // reply.
        server.stop();
        HttpServer lacking = HttpServer.create(new InetSocketAddress("127.0.0.1", StubServer.PORT), 0);
        lacking.createContext("/", exchange -> {
            byte[] body = "{\"trap_count_a\":3}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lacking.start();
        AlertDialog retry;
        try {
            open(TitleActivity_.class, null);
            retry = retryDialog(null);
        } finally {
            // Stopped in finally so the port is freed even if the wait for the retry dialog fails.
            lacking.stop(0);
        }
        server = new StubServer();
        // A fresh server with the stage file failing, so OK leads to a second retry dialog and the
        // load flag stays false.
        server.failing.add("/stage/story13.json");
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        retry = retryDialog(retry);
        assertFalse(UserDataManager.getInstance().mDidLoadStageData);

        server.failing.clear();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> UserDataManager.getInstance().mDidLoadStageData);
        // Once the server answers, the retry loads the data: 4 questions in stage 3 and no dialog
        // left showing.
        assertEquals(4, Question.getQuestionCount(retry.getContext(), 3));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void soundButtonSwitchesImageAndBgmAndIsRemembered() throws Exception {
        saveStubQuestions();
        TitleActivity title = open(TitleActivity_.class, null);
        // On first open the sound is on and the background music is playing.
        assertTrue(bgm().isPlaying());
        Button sound = title.findViewById(R.id.btn_sound);
        sound.performClick();
        assertFalse(UserData.getSound());
        assertEquals(R.drawable.title_btn_sound_off, shadowOf(sound.getBackground()).getCreatedFromResId());
        // Switching sound off releases the music player, leaving the field null.
        assertNull(bgm());

        // A new title screen reads the saved setting and starts in the off state.
        TitleActivity again = open(TitleActivity_.class, null);
        Button soundAgain = again.findViewById(R.id.btn_sound);
        assertEquals(R.drawable.title_btn_sound_off, shadowOf(soundAgain.getBackground()).getCreatedFromResId());
        assertNull(bgm());
        soundAgain.performClick();
        assertEquals(R.drawable.title_btn_sound_on, shadowOf(soundAgain.getBackground()).getCreatedFromResId());
        assertTrue(bgm().isPlaying());
        // The private SoundPool field is read reflectively to check that the click sound was
        // played.
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "_mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.se_click));
    }

    private static MediaPlayer bgm() {
        return ReflectionHelpers.getField(SoundManager.getInstance(), "_mBgmPlayer");
    }

    @Test
    public void storeButtonsOpenTheirUrlsAndBackAsksBeforeQuitting() throws Exception {
        saveStubQuestions();
        TitleActivity title = open(TitleActivity_.class, null);
        title.findViewById(R.id.btn_review).performClick();
        Intent review = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals(title.getString(R.string.appli_url), review.getDataString());
        title.findViewById(R.id.btn_recommend).performClick();
        assertEquals(title.getString(R.string.other_appli_url), shadowOf(title).getNextStartedActivity().getDataString());

        title.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("アプリを終了しますか？", shadowOf(quit).getMessage().toString());
        // The negative button closes the quit dialog and keeps the title open.
        quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(quit.isShowing());
        assertFalse(title.isFinishing());
    }

    @Test
    public void fortiethBackgroundTapUnlocksAndClearsEverything() throws Exception {
        // The load flag is set so the title requests no stage data. Six questions are then saved:
        // stage 1 files 1 to 5 and stage 2 file 1.
        UserDataManager.getInstance().mDidLoadStageData = true;
        TitleActivity title = open(TitleActivity_.class, null);
        JSONArray data = new JSONArray();
        for (int[] q : new int[][]{{1, 1}, {1, 2}, {1, 3}, {1, 4}, {1, 5}, {2, 1}}) {
            data.put(new JSONObject().put("stage_no", q[0]).put("file_no", q[1]));
        }
        Question.save(title, data);

        // 39 taps change nothing. The 40th unlocks and clears every saved stage and file and plays
        // the clear sound.
        tapBackground(title, 39);
        assertFalse(Stage.getIsClear(1) || Question.getIsUnlock(1, 1));
        tapBackground(title, 1);
        for (int stage = 1; stage <= 2; stage++) {
            assertTrue(Stage.getIsClear(stage) && Stage.getIsUnlock(stage));
            for (int file = 1; file <= Question.getQuestionCount(title, stage); file++) {
                assertTrue(Question.getIsClear(stage, file) && Question.getIsUnlock(stage, file));
            }
        }
        SoundPool pool = ReflectionHelpers.getField(SoundManager.getInstance(), "_mSoundPool");
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.se_clear));
        // Question 5 (stage 1, file 5) is a Tenjin milestone, sent on its first unlock only.
        assertEquals(Collections.singletonList("ステージ5=1"), TenjinSDK.EVENTS);
        // Another 40 taps unlock everything again, but no new event is sent because file 5 was
        // already unlocked.
        tapBackground(title, 40);
        assertEquals(1, TenjinSDK.EVENTS.size());
    }

    private static void tapBackground(TitleActivity title, int times) {
        for (int i = 0; i < times; i++) {
            long t = SystemClock.uptimeMillis();
            // Each tap is a down and an up event 10 ms apart at (2, 2), dispatched to the activity
            // rather than to a view.
            title.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
            title.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 2, 2, 0));
        }
    }

    private static LanriViaDialog houseAd(TitleActivity title) throws Exception {
        // The dialog is created after an asynchronous ad fetch, so the test polls until the
        // fragment exists and its dialog is showing.
        until(() -> {
            LanriViaDialog d = (LanriViaDialog) title.getFragmentManager().findFragmentByTag(HOUSE_AD);
            return d != null && d.getDialog() != null && d.getDialog().isShowing();
        });
        return (LanriViaDialog) title.getFragmentManager().findFragmentByTag(HOUSE_AD);
    }

    @Test
    public void houseAdShowsItsImageOpensItsLinkAndCloses() throws Exception {
        saveStubQuestions();
        TitleActivity title = open(TitleActivity_.class, null);
        LanriViaDialog ad = houseAd(title);
        assertTrue(server.received("/house_ad/ad.json?registration_id=story13_title"));
        ImageView image = ad.getDialog().findViewById(R.id.image_view);
        // The image loads after the dialog appears. The test clicks only once it holds a bitmap.
        until(() -> image.getDrawable() instanceof BitmapDrawable);
        image.performClick();
        shadowOf(getMainLooper()).idle();
        Intent link = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("market://details?id=com.scary.story13", link.getDataString());
        // Tapping the image opens the ad's store link and removes the dialog.
        assertFalse(ad.isAdded());

        TitleActivity again = open(TitleActivity_.class, null);
        LanriViaDialog ad2 = houseAd(again);
        ad2.getDialog().findViewById(R.id.btn_close).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(ad2.isAdded());
        // The close button removes the dialog without opening anything.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void failingHouseAdServerShowsNothing() throws Exception {
        saveStubQuestions();
        server.failing.add("/house_ad/ad.json");
        TitleActivity title = open(TitleActivity_.class, null);
        until(() -> server.received("/house_ad/ad.json"));
        // The test waits another 500 ms after the failed request, so a late dialog would have time
        // to appear before the check.
        long end = System.currentTimeMillis() + 500;
        until(() -> System.currentTimeMillis() > end);
        assertNull(title.getFragmentManager().findFragmentByTag(HOUSE_AD));
    }

    @Test
    public void startOpensTheTutorialFirstThenStageSelect() throws Exception {
        saveStubQuestions();
        TitleActivity title = open(TitleActivity_.class, null);
        title.findViewById(R.id.btn_start).performClick();
        // Before the tutorial is marked done, start opens the stage 0, file 1 story in tutorial
        // mode.
        Intent story = shadowOf(title).getNextStartedActivity();
        assertEquals(StoryActivity_.class.getName(), story.getComponent().getClassName());
        assertEquals(0, story.getIntExtra("stage_no", -1));
        assertEquals(1, story.getIntExtra("file_no", -1));
        assertTrue(story.getBooleanExtra("tutorial_mode", false));

        UserData.setAlreadyTutorial();
        title.findViewById(R.id.btn_start).performClick();
        assertEquals(SelectStageActivity_.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
    }
}
