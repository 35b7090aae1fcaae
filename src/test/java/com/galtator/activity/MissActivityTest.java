/*
 * Drives the miss screen's hint button through each way of paying for a hint: spending the hint
 * count, opening the store for a review, answering the questionnaire and watching a rewarded
 * video. Each test first sets the UserData and StatusManager state that picks the confirm dialog.
 * It then follows the dialogs and the activities MissActivity starts, feeding each result back by
 * hand with receiveResult. The server and fresh singletons come from PlayerFlow, whose @Before
 * JUnit runs ahead of setUp here.
 */
package com.galtator.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.galtator.GameData;
import com.galtator.R;
import com.galtator.dialog.HintConfirmDialogFragment;
import com.galtator.dialog.MovieConfirmDialogFragment;
import com.galtator.dialog.QaConfirmDialogFragment;
import com.galtator.manager.StatusManager;
import com.galtator.model.Question;
import com.galtator.util.UserData;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import jp.obnotia.vamp.player.VAMPPlayerActivity;
import jp.obnotia.vamp.player.ad.AdConfig;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MissActivityTest extends PlayerFlow {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Runs after PlayerFlow's startFlow and writes the stage data and question records that
        // every test here reads.
        GameData.load();
    }

    private MissActivity_ open(int stageNo, int fileNo) {
        return Robolectric.buildActivity(MissActivity_.class, MissActivity.createIntent(app, stageNo, fileNo)).setup().get();
    }

    private static DialogFragment dialog(MissActivity_ m, String tag) {
        // Fragment transactions commit through the main looper, so it is idled before the lookup;
        // the result is null when no fragment has that tag.
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) m.getFragmentManager().findFragmentByTag(tag);
    }

    private static void click(DialogFragment d, int id) {
        d.getDialog().findViewById(id).performClick();
        // Idles so that a dismissal, or the next dialog the click opens, is committed before the
        // caller checks.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Compares the shown hint with the stored question's hint and checks that the hint is now
     * recorded as seen.
     */
    private static void assertHint(MissActivity_ m, int stageNo, int fileNo) {
        DialogFragment hint = dialog(m, "hint");
        assertNotNull(hint);
        assertEquals(Question.getQuestion(m, stageNo, fileNo).hint, ((TextView) hint.getDialog().findViewById(R.id.text_view_hint)).getText().toString());
        assertTrue(Question.getIsHint(stageNo, fileNo));
    }

    @Test
    public void hintCountSpendsOneAndASeenHintShowsWithoutAsking() {
        MissActivity_ m = open(1, 1);
        m.findViewById(R.id.btn_hint).performClick();
        DialogFragment confirm = dialog(m, "hint_confirm");
        assertTrue(confirm instanceof HintConfirmDialogFragment);
        // The fresh user data starts with 3 hints, and the message names that count.
        assertEquals(m.getString(R.string.confirm_hint_count, 3), ((TextView) confirm.getDialog().findViewById(R.id.text_view_message)).getText().toString());
        click(confirm, R.id.btn_close);
        assertNull(dialog(m, "hint"));
        // Closing spends nothing, so the count stays at 3; OK then takes it to 2.
        assertEquals(3, UserData.getHintCount());

        m.findViewById(R.id.btn_hint).performClick();
        click(dialog(m, "hint_confirm"), R.id.btn_ok);
        assertEquals(2, UserData.getHintCount());
        assertHint(m, 1, 1);

        m = open(1, 1);
        m.findViewById(R.id.btn_hint).performClick();
        // A hint already seen opens directly with no confirm dialog and costs nothing, so the
        // count stays at 2.
        assertNull(dialog(m, "hint_confirm"));
        assertHint(m, 1, 1);
        assertEquals(2, UserData.getHintCount());
    }

    @Test
    public void reviewOpensTheStoreOnceThenTheHint() {
        // Three decrements from 3 leave 0 hints, which makes the confirm dialog offer a review
        // instead.
        for (int i = 0; i < 3; i++) UserData.decrementHintCount();
        MissActivity_ m = open(1, 2);
        m.findViewById(R.id.btn_hint).performClick();
        DialogFragment confirm = dialog(m, "hint_confirm");
        assertEquals(m.getString(R.string.confrim_hint_review), ((TextView) confirm.getDialog().findViewById(R.id.text_view_message)).getText().toString());
        click(confirm, R.id.btn_ok);
        Intent store = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(m.getString(R.string.appli_url), store.getDataString());
        assertHint(m, 1, 2);
        // After one review the confirm type has moved on, so the store is not offered again.
        assertNotEquals(UserData.HintConfirmType.Review, UserData.getHintConfirmType());
    }

    /** Answers the questionnaire's next question and its answer screen, as MissActivity loops them. */
    private static void answerQa(MissActivity_ m, String count, boolean trap) {
        ShadowActivity sm = shadowOf(m);
        // Pops the request MissActivity made. count is the shown progress, such as "1/2". trap
        // says whether the answer screen should show its full-screen ad.
        ShadowActivity.IntentForResult q = sm.getNextStartedActivityForResult();
        assertEquals(MissActivity.REQUEST_QA, q.requestCode);
        QaActivity_ qa = Robolectric.buildActivity(QaActivity_.class, q.intent).setup().get();
        assertEquals(count, ((TextView) qa.findViewById(R.id.text_view_qa_count)).getText().toString());
        String yes = ((TextView) qa.findViewById(R.id.text_qa_yes)).getText().toString();
        qa.findViewById(R.id.btn_qa_yes).performClick();
        // Hands QaActivity's result back to MissActivity, which then starts the answer screen read
        // next.
        sm.receiveResult(q.intent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());

        ShadowActivity.IntentForResult a = sm.getNextStartedActivityForResult();
        assertEquals(MissActivity.REQUEST_QA_ANSWER, a.requestCode);
        QaAnswerActivity_ answer = Robolectric.buildActivity(QaAnswerActivity_.class, a.intent).setup().get();
        assertEquals(yes, ((TextView) answer.findViewById(R.id.text_view_answer)).getText().toString());
        // Gives the answer screen a second of looper time before the ad close button is looked
        // for.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(trap, answer.findViewById(R.id.btn_full_ad_close) != null);
        answer.findViewById(R.id.btn_next).performClick();
        sm.receiveResult(a.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
    }

    @Test
    public void questionnaireGivesTheHintAfterAllItsQuestionsAndStoppingGivesNone() {
        for (int i = 0; i < 3; i++) UserData.decrementHintCount();
        // No hints and the review already done leave the questionnaire as the offer; the test then
        // asserts that dialog.
        UserData.setAlreadyReview();
        MissActivity_ m = open(2, 1);
        m.findViewById(R.id.btn_hint).performClick();
        DialogFragment confirm = dialog(m, "hint_confirm");
        assertTrue(confirm instanceof QaConfirmDialogFragment);
        click(confirm, R.id.btn_ok);
        answerQa(m, "1/2", false);
        // After the first of two answers no hint is given yet; it comes only after "2/2".
        assertNull(dialog(m, "hint"));
        answerQa(m, "2/2", true);
        assertHint(m, 2, 1);

        // Back asks to stop; stopping gives no hint
        m = open(2, 2);
        m.findViewById(R.id.btn_hint).performClick();
        click(dialog(m, "hint_confirm"), R.id.btn_ok);
        ShadowActivity.IntentForResult q = shadowOf(m).getNextStartedActivityForResult();
        // Cleared so that the final null check sees only what MissActivity starts after the
        // stopped questionnaire.
        shadowOf(m).clearNextStartedActivities();
        QaActivity_ qa = Robolectric.buildActivity(QaActivity_.class, q.intent).setup().get();
        // Back is consumed and opens a confirm dialog instead of finishing; only the positive
        // button ends the questionnaire.
        assertTrue(qa.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(qa.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(qa.isFinishing());
        shadowOf(m).receiveResult(q.intent, shadowOf(qa).getResultCode(), shadowOf(qa).getResultIntent());
        assertNull(shadowOf(m).getNextStartedActivity());
        assertNull(dialog(m, "hint"));
        assertFalse(Question.getIsHint(2, 2));
    }

    @Test
    public void rewardedVideoGivesTheHintOnceWatchedAndClosed() throws Exception {
        for (int i = 0; i < 3; i++) UserData.decrementHintCount();
        UserData.setAlreadyReview();
        // With the questionnaire turned off, the rewarded video is what the confirm dialog offers.
        StatusManager.getInstance().mUseQa = false;
        ActivityController<MissActivity_> c = Robolectric.buildActivity(MissActivity_.class, MissActivity.createIntent(app, 3, 1)).setup();
        final MissActivity_ m = c.get();
        final View hint = m.findViewById(R.id.btn_hint);
        // Lets the looper and real threads run until the hint button becomes enabled, for at most
        // 20 s.
        GameData.until(hint::isEnabled);
        hint.performClick();
        DialogFragment confirm = dialog(m, "hint_confirm");
        assertTrue(confirm instanceof MovieConfirmDialogFragment);
        click(confirm, R.id.btn_ok);

        Intent video = shadowOf(m).getNextStartedActivity();
        String media = ((AdConfig) video.getSerializableExtra("jp.obnotia.vamp.player.AdConfigurationKey")).getVastAd().getFallbackUrl();
        // Registers the ad's fallback media as 8000 ms long so the shadow MediaPlayer can prepare
        // and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), new ShadowMediaPlayer.MediaInfo(8000, 0));
        // the full-screen video covers the miss screen, which stops and saves its state
        c.pause().saveInstanceState(new Bundle()).stop();
        ActivityController<VAMPPlayerActivity> player = Robolectric.buildActivity(VAMPPlayerActivity.class, video).setup();
        // Nine seconds passes the 8 s video's end, so playback completes.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(9));
        // A finished video alone gives no hint; the player still has to be closed.
        assertNull(dialog(m, "hint"));
        player.get().getWindow().getDecorView().findViewWithTag("close_button").performClick();
        shadowOf(getMainLooper()).idle();
        player.pause().stop().destroy();
        // Brings the miss screen back to the front as returning from the player would, then waits
        // for the hint fragment to be added.
        c.restart().resume();
        GameData.until(() -> m.getFragmentManager().findFragmentByTag("hint") != null);
        assertHint(m, 3, 1);
    }
}
