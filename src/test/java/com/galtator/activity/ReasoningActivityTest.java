/*
 * Robolectric tests that drive the answer screen. Each test builds it from
 * ReasoningActivity.createIntent, types into the answer field, taps the answer button and checks
 * whether the clear or the miss dialog fragment appears. It then closes that dialog and reads the
 * next activity the screen started from its shadow. The helpers answer, miss and assertStarted are
 * shared by the tests. GameData.load runs before each test, so every screen is built after it. The
 * trap test also writes StatusManager singleton fields before it builds the activity, so the
 * screen reads those values.
 */
package com.galtator.activity;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galtator.GameData;
import com.galtator.R;
import com.galtator.dialog.ClearDialogFragment;
import com.galtator.dialog.MissDialogFragment;
import com.galtator.manager.StatusManager;
import com.galtator.model.Question;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReasoningActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GameData.load();
    }

    private ReasoningActivity_ open(int stageNo, int fileNo, boolean tutorial) {
        // setup() runs create, start and resume, so the views and their click listeners exist
        // before the test looks them up.
        return Robolectric.buildActivity(ReasoningActivity_.class, ReasoningActivity.createIntent(app, stageNo, fileNo, tutorial)).setup().get();
    }

    /** Types the answer, taps the answer button and returns the result dialog shown. */
    static DialogFragment answer(Activity a, String text) {
        ((EditText) a.findViewById(R.id.edit_text_answer)).setText(text);
        a.findViewById(R.id.btn_answer).performClick();
        // The button's work and the dialog fragment commit are posted to the main looper. Without
        // this idle, neither tag would be found yet.
        shadowOf(getMainLooper()).idle();
        DialogFragment d = (DialogFragment) a.getFragmentManager().findFragmentByTag("clear");
        // Tries the "clear" tag first and falls back to "miss". The result is null only when
        // neither dialog was added.
        return d != null ? d : (DialogFragment) a.getFragmentManager().findFragmentByTag("miss");
    }

    static void assertStarted(Class<?> cls, int stageNo, int fileNo, boolean tutorial, Intent i) {
        assertEquals(cls.getName(), i.getComponent().getClassName());
        // A missing stage or file extra reads as 0, so a 0 argument also passes when the extra is
        // absent.
        assertEquals(stageNo, i.getIntExtra("stage_no", 0));
        assertEquals(fileNo, i.getIntExtra("file_no", 0));
        // The tutorial flag is compared only when the intent carries it, so an intent without
        // "tutorial_mode" passes for either expected value.
        if (i.hasExtra("tutorial_mode")) assertEquals(tutorial, i.getBooleanExtra("tutorial_mode", !tutorial));
    }

    @Test
    public void rightAnswerClearsThenOpensTheClearScreen() {
        ReasoningActivity_ a = open(0, 1, true);
        assertEquals("消えたケーキ", ((TextView) a.findViewById(R.id.text_view_header)).getText().toString());
        assertEquals(Question.getQuestion(app, 0, 1).question, ((TextView) a.findViewById(R.id.text_view_question)).getText().toString());
        // The spaces around the answer are part of the input, and the test still expects the clear
        // dialog.
        DialogFragment d = answer(a, " 妹 ");
        assertTrue(d instanceof ClearDialogFragment);
        d.getDialog().findViewById(R.id.btn_close).performClick();
        // Closing the clear dialog starts ClearActivity_ with the same stage, file and tutorial
        // flag, and the answer screen finishes.
        assertStarted(ClearActivity_.class, 0, 1, true, shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    /** Answers wrongly, closes the miss dialog and returns the miss screen it opened. */
    private static Intent miss(ReasoningActivity_ a, String text) {
        DialogFragment d = answer(a, text);
        assertTrue(d instanceof MissDialogFragment);
        d.getDialog().findViewById(R.id.btn_close).performClick();
        // Idled so the dismissal is applied before the test asserts that the "miss" fragment is
        // gone.
        shadowOf(getMainLooper()).idle();
        assertNull(a.getFragmentManager().findFragmentByTag("miss"));
        // The miss screen is started for a result. Clearing the shadow's queue afterwards means
        // later getNextStartedActivity calls see only what the result handling starts.
        Intent miss = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).clearNextStartedActivities();
        // Stage and file are read back from the answer screen's own intent. The tutorial flag is
        // expected to be false or absent.
        assertStarted(MissActivity_.class, a.getIntent().getIntExtra("stage_no", 0), a.getIntent().getIntExtra("file_no", 0), false, miss);
        return miss;
    }

    @Test
    public void wrongOrEmptyAnswerMissesAndMissScreenLeadsOn() {
        ReasoningActivity_ a = open(1, 2, false);
        ShadowActivity sa = shadowOf(a);
        // retry: the miss screen finishes with no result and the player answers again
        Intent miss = miss(a, "");
        MissActivity_ m = Robolectric.buildActivity(MissActivity_.class, miss).setup().get();
        m.findViewById(R.id.btn_retry).performClick();
        assertTrue(m.isFinishing());
        // receiveResult passes the finished miss screen's result code and data back into the
        // answer screen, just as a real return would.
        sa.receiveResult(miss, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertFalse(a.isFinishing());
        // After a retry nothing new is started and the answer screen stays open for another
        // attempt.
        assertNull(sa.getNextStartedActivity());

        // look at the answer: asks, shares, and the clear screen follows
        miss = miss(a, "3時");
        m = Robolectric.buildActivity(MissActivity_.class, miss).setup().get();
        m.findViewById(R.id.btn_look_answer).performClick();
        shadowOf(getMainLooper()).idle();
        ((DialogFragment) m.getFragmentManager().findFragmentByTag("answer_confirm")).getDialog().findViewById(R.id.btn_ok).performClick();
        Intent tweet = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getData().toString().startsWith("https://twitter.com/intent/tweet?text="));
        // "三つの時計" is the file title that the test expects inside the share text for stage 1, file
        // 2.
        assertEquals(m.getString(R.string.miss_share_text, "三つの時計"), tweet.getData().getQueryParameter("text"));
        assertTrue(m.isFinishing());
        sa.receiveResult(miss, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        // The "look at the answer" result makes the answer screen open the clear screen with its
        // own stage and file.
        assertStarted(ClearActivity_.class, 1, 2, false, sa.getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void backFromMissReturnsToFileSelect() {
        ReasoningActivity_ a = open(1, 1, false);
        Intent miss = miss(a, "犯人");
        MissActivity_ m = Robolectric.buildActivity(MissActivity_.class, miss).setup().get();
        m.findViewById(R.id.btn_back).performClick();
        assertTrue(m.isFinishing());
        shadowOf(a).receiveResult(miss, shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        // The back result finishes the answer screen without starting anything, which returns the
        // player to the list below it.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void everyTrapCountThAnswerShowsTheTrapAfterItsTiming() {
        // Written before the activity is built so that it reads them: a trap count of 3 with traps
        // switched on.
        StatusManager.getInstance().mTrapCount = 3;
        StatusManager.getInstance().mUseTrap = true;
        ActivityController<ReasoningActivity_> c = Robolectric.buildActivity(ReasoningActivity_.class, ReasoningActivity.createIntent(app, 1, 1, false)).setup();
        ReasoningActivity_ a = c.get();
        // two wrong answers after 1 s and 3 s, each followed by the miss screen and a retry
        for (int i = 1; i <= 3; i += 2) {
            // idleFor advances the looper clock. The loop runs twice, with i = 1 and then i = 3
            // seconds before each answer.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(i));
            DialogFragment d = answer(a, "x");
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The first and second answers show no trap close button, even after 2 more seconds.
            assertNull(d.getDialog().findViewById(R.id.btn_full_ad_close));
            d.getDialog().findViewById(R.id.btn_close).performClick();
            // This lifecycle cycle stands for coming back from the miss screen that the close
            // button opened.
            c.pause().stop().restart().resume();
        }
        // the third after 2 s: average 2 s, which the stage data times at 0.5 s
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // "管理人" is the stored answer for stage 1, file 1 (see TitleActivityTest), so this third
        // answer is right. The trap still appears, so the count includes right answers too.
        Dialog d = answer(a, "管理人").getDialog();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        // At 400 ms the trap has not appeared yet. At 550 ms it has and the close button is
        // hidden, which puts its timing between the two, consistent with the 0.5 s in the comment
        // above.
        assertNull(d.findViewById(R.id.btn_full_ad_close));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_close).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.INVISIBLE, d.findViewById(R.id.btn_close).getVisibility());
        // Closing the trap removes its button and brings back the dialog's close button and image.
        d.findViewById(R.id.btn_full_ad_close).performClick();
        assertNull(d.findViewById(R.id.btn_full_ad_close));
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_close).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.image_view).getVisibility());
    }
}
