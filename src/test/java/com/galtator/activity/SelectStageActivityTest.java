/*
 * Tests the stage-select grid. The setup shapes stage and question flags before the screen opens.
 * The tests check cell colour and state text, totals, analytics and which taps open the file list.
 * A locked stage can also be offered through a reward video, played in the VAMP player activity,
 * whose reward unlocks the stage. The last test shows the interstitial counter: every second
 * opening shows a progress dialog, then the ad, and both close together.
 */
package com.galtator.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.GridView;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.manager.StatusManager;
import com.galtator.model.Question;
import com.galtator.model.Stage;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.ad.AdConfig;

import static android.os.Looper.getMainLooper;
import static com.galtator.GameData.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectStageActivityTest extends PlayerFlow {

    private static SelectStageActivity openStages() {
        return open(SelectStageActivity_.class, SelectStageActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    private static String state(GridView grid, int position) {
        return ((TextView) grid.getChildAt(position).findViewById(R.id.grid_text_view_state)).getText().toString();
    }

    private static void assertCell(GridView grid, int position, int color, String state) {
        // The cell background must be a ColorDrawable. Its colour is compared with the resource
        // colour resolved through the grid's context.
        assertEquals(grid.getContext().getColor(color), ((ColorDrawable) grid.getChildAt(position).getBackground()).getColor());
        assertEquals(state, state(grid, position));
    }

    @Test
    public void gridShowsStatesAndCountsAndOnlyUnlockedStagesOpen() throws Exception {
        saveStubQuestions();
        // The reward-video placement request fails, so stage 3 is offered no video and tapping it
        // shows no dialog.
        server.failing.add("/vamp/placement/movie_reward.json");
        Question.setIsClear(RuntimeEnvironment.getApplication(), 0, 1, true); // the tutorial opens stage 1
        Question.setIsClear(RuntimeEnvironment.getApplication(), 1, 1, true);
        Stage.setIsClear(1, true);
        Stage.setIsUnlock(2, true);
        SelectStageActivity stages = openStages();
        assertTrue(Tracker.SENT.stream().anyMatch(hit -> "ステージセレクト".equals(hit.get("screen"))));
        // Two questions are marked clear but the count reads 1問, so the stage 0 tutorial clear is
        // not counted here.
        assertEquals("1問", ((TextView) stages.findViewById(R.id.text_view_clear_count)).getText().toString());
        assertEquals("10問", ((TextView) stages.findViewById(R.id.text_view_question_count)).getText().toString());
        GridView grid = stages.findViewById(R.id.grid_view);
        assertEquals(3, grid.getChildCount());
        assertCell(grid, 0, R.color.grid_stage_cleared, "クリア");
        assertCell(grid, 1, R.color.grid_stage_unlocked, "");
        assertCell(grid, 2, R.color.grid_stage_locked, "未解放");

        // The test waits until the failed reward request has reached the server before tapping, so
        // the locked cell's behaviour is settled.
        until(() -> server.received("/vamp/placement/movie_reward.json"));
        tapRow(grid, 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(stages).getNextStartedActivity());
        tapRow(grid, 1);
        Intent files = shadowOf(stages).getNextStartedActivity();
        assertEquals(SelectFileActivity_.class.getName(), files.getComponent().getClassName());
        assertEquals(2, files.getIntExtra("stage_no", -1));
    }

    @Test
    public void lockedStageWithAVideoReadyAsksPlaysItAndTheRewardUnlocksTheStage() throws Exception {
        saveStubQuestions();
        Question.setIsClear(RuntimeEnvironment.getApplication(), 0, 1, true);
        SelectStageActivity stages = openStages();
        GridView grid = stages.findViewById(R.id.grid_view);
        // The cell's label changes only once a video has loaded, which happens off the main
        // thread, so until polls for it.
        until(() -> grid.getChildCount() == 3 && "▶ 動画で解放".equals(state(grid, 1)));
        assertCell(grid, 1, R.color.grid_stage_movie, "▶ 動画で解放");
        tapRow(grid, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(stages.getString(R.string.confirm_movie_stage_select), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();

        Intent video = shadowOf(stages).getNextStartedActivity();
        String media = ((AdConfig) video.getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey")).getVastAd().getFallbackUrl();
        // Registers a 3000 ms duration for the ad's fallback media URL, so the shadow media player
        // can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VAMPPlayerActivity player = Robolectric.buildActivity(VAMPPlayerActivity.class, video).setup().get();
        // 20 steps of 250 ms give 5 s, which runs past the 3 s video so the player offers its
        // close button.
        for (int i = 0; i < 20; i++) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        player.getWindow().getDecorView().findViewWithTag("close_button").performClick();
        // The reward unlocks stage 2 and its first file only, as the next two assertions confirm.
        until(() -> Stage.getIsUnlock(2) && "".equals(state(grid, 1)));
        assertTrue(Question.getIsUnlock(2, 1));
        assertFalse(Question.getIsUnlock(2, 2) || Stage.getIsUnlock(3));
    }

    @Test
    public void interstitialShowsOnEveryNthStageSelectAndLoadsAgainAfterClosing() throws Exception {
        saveStubQuestions();
        open(TitleActivity_.class, null);
        // With a count of 2 the first openStages of each round shows no interstitial and the
        // second does. The second round proves the ad was loaded again after closing.
        StatusManager.getInstance().mInterstitialCount = 2;
        for (int round = 0; round < 2; round++) {
            openStages();
            assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            openStages();
            Dialog progress = ShadowDialog.getLatestDialog();
            assertTrue(progress instanceof ProgressDialog && progress.isShowing());
            // Within 500 ms the loaded ad dialog replaces the progress dialog as the latest one.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            Dialog ad = ShadowDialog.getLatestDialog();
            assertTrue(ad != progress && ad.isShowing());
            ad.dismiss(); // its Close button
            shadowOf(getMainLooper()).idle();
            // Dismissing the ad also takes the progress dialog down.
            assertFalse(progress.isShowing());
        }
    }
}
