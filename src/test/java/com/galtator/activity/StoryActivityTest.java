/*
 * Tests the story screen, whose text is typed out by a timer thread once the window gains focus.
 * The tests poll with GameData.until and idle the main looper to watch the text grow. They check
 * the page break and its "more" button, the header fading in with scroll, tap-to-finish, and the
 * question dialog that leads to the answer screen. They also cover the pause dialog and the
 * tutorial framing. The last opened story is kept in a field so tearDown can stop its timer.
 */
package com.galtator.activity;

import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galtator.GameData;
import com.galtator.R;
import com.galtator.dialog.PauseStoryDialogFragment;
import com.galtator.dialog.QuestionDialogFragment;
import com.galtator.model.Question;
import com.galtator.ui.CustomScrollView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoryActivityTest {

    private Application app;
    /**
     * The most recently opened story screen, kept only so tearDown can stop its text timer.
     */
    private StoryActivity_ story;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        GameData.load();
    }

    /** Opens the story and gives its window focus, which starts the text (viewDidLoad). */
    private StoryActivity_ open(int stageNo, int fileNo, boolean tutorial) {
        ActivityController<StoryActivity_> c = Robolectric.buildActivity(StoryActivity_.class, StoryActivity.createIntent(app, stageNo, fileNo, tutorial)).setup();
        c.windowFocusChanged(true);
        return story = c.get();
    }

    /** The story's timer thread outlives the test; stopped so it posts nothing into the next one. */
    @After
    public void tearDown() {
        if (story != null) story.stopTextAnimation();
    }

    private static void tap(View v) {
        // Only ACTION_DOWN at (10, 10) is sent. The screen reacts to the down event alone, and the
        // idle applies any work it posts.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void typesPageByPageAndFadesInTheHeader() throws Exception {
        final StoryActivity_ a = open(1, 1, false);
        String sentence = Question.getQuestion(app, 1, 1).sentence;
        final TextView story = a.findViewById(R.id.text_view_story);
        final View more = a.findViewById(R.id.btn_more);
        final View go = a.findViewById(R.id.btn_go_suiri);
        View header = a.findViewById(R.id.view_header);
        assertEquals(0f, header.getAlpha(), 0f);

        // Text arrives a few characters at a time. The first snapshot is under 10 characters and
        // is a prefix of the sentence.
        GameData.until(() -> story.length() >= 5);
        assertTrue(story.length() < 10 && sentence.startsWith(story.getText().toString()));

        // The "more" button marks a page break that comes after 10 characters and before the end
        // of the sentence.
        GameData.until(() -> more.getVisibility() == View.VISIBLE);
        int shown = story.length();
        assertTrue(shown > 10 && shown < sentence.length());
        assertTrue(sentence.startsWith(story.getText().toString()));
        assertEquals(View.INVISIBLE, go.getVisibility());
        // A real sleep is used because the timer runs on its own thread. The length must not grow
        // while the screen waits at the break.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(shown, story.length());
        // at the break the player may scroll: the header fades in over its own height
        CustomScrollView scroll = a.findViewById(R.id.scroll_view);
        scroll.scrollTo(0, header.getHeight() / 2);
        // Scrolling half the header's height gives an alpha of about 0.5. Twice its height clamps
        // the alpha at 1.
        assertEquals(0.5f, header.getAlpha(), 0.05f);
        scroll.scrollTo(0, header.getHeight() * 2);
        assertEquals(1f, header.getAlpha(), 0f);
        tap(scroll); // at a break a tap does not skip the rest
        assertEquals(shown, story.length());
        assertEquals(View.INVISIBLE, go.getVisibility());

        // "more" hides itself and typing resumes until the whole sentence is shown, when "go"
        // appears.
        more.performClick();
        assertEquals(View.INVISIBLE, more.getVisibility());
        GameData.until(() -> go.getVisibility() == View.VISIBLE);
        assertEquals(sentence, story.getText().toString());
    }

    @Test
    public void tapShowsTheWholeTextAndGoAsksTheQuestion() throws Exception {
        final StoryActivity_ a = open(1, 2, false);
        Question q = Question.getQuestion(app, 1, 2);
        final TextView story = a.findViewById(R.id.text_view_story);
        GameData.until(() -> story.length() >= 3);
        // A tap while the text is typing shows the whole sentence at once and reveals "go".
        tap(a.findViewById(R.id.scroll_view));
        assertEquals(q.sentence, story.getText().toString());
        View go = a.findViewById(R.id.btn_go_suiri);
        assertEquals(View.VISIBLE, go.getVisibility());
        // After 200 ms the text is unchanged, so the tap also stopped the typing.
        Thread.sleep(200);
        shadowOf(getMainLooper()).idle();
        assertEquals(q.sentence, story.getText().toString());

        go.performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("question");
        assertTrue(dialog instanceof QuestionDialogFragment);
        assertEquals(q.question, ((TextView) dialog.getDialog().findViewById(R.id.text_view_question)).getText().toString());
        // Outside tutorial mode the question dialog hides its tutorial text.
        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.text_view_tutorial).getVisibility());
        dialog.getDialog().findViewById(R.id.btn_close).performClick();
        shadowOf(getMainLooper()).idle();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(ReasoningActivity_.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("stage_no", 0));
        assertEquals(2, next.getIntExtra("file_no", 0));
        assertFalse(next.getBooleanExtra("tutorial_mode", true));
        assertTrue(a.isFinishing());
    }

    @Test
    public void pauseOffersTitleAndBack() {
        StoryActivity_ a = open(2, 1, false);
        a.findViewById(R.id.btn_pause).performClick();
        shadowOf(getMainLooper()).idle();
        // The pause dialog is added under the same "question" tag as the question dialog.
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("question");
        assertTrue(dialog instanceof PauseStoryDialogFragment);
        dialog.getDialog().findViewById(R.id.btn_top).performClick();
        shadowOf(getMainLooper()).idle();
        Intent top = shadowOf(a).getNextStartedActivity();
        assertEquals(TitleActivity_.class.getName(), top.getComponent().getClassName());
        // The title is reached with exactly these two flags, so it is brought forward rather than
        // stacked again.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, top.getFlags());

        a.findViewById(R.id.btn_pause).performClick();
        shadowOf(getMainLooper()).idle();
        ((DialogFragment) a.getFragmentManager().findFragmentByTag("question")).getDialog().findViewById(R.id.btn_back).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tutorialTextsFrameTheStory() throws Exception {
        final StoryActivity_ a = open(0, 1, true);
        final TextView story = a.findViewById(R.id.text_view_story);
        // In tutorial mode the pause button is hidden and the tutorial view is shown.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.btn_pause).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.view_tutorial).getVisibility());
        GameData.until(() -> story.length() >= 3);
        tap(a.findViewById(R.id.scroll_view));
        // In the tutorial the sentence sits between the two tutorial strings.
        String full = a.getString(R.string.tutorial_first_half) + Question.getQuestion(app, 0, 1).sentence + a.getString(R.string.tutorial_latter_half);
        assertEquals(full, story.getText().toString());
        // after a tap, "go" waits until the player has scrolled to the end
        View go = a.findViewById(R.id.btn_go_suiri);
        assertEquals(View.INVISIBLE, go.getVisibility());
        CustomScrollView scroll = a.findViewById(R.id.scroll_view);
        // Scrolling by the content child's height reaches the end, and only then does "go" become
        // visible.
        scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, go.getVisibility());

        go.performClick();
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) a.getFragmentManager().findFragmentByTag("question");
        assertEquals(View.VISIBLE, dialog.getDialog().findViewById(R.id.text_view_tutorial).getVisibility());
        dialog.getDialog().findViewById(R.id.btn_close).performClick();
        shadowOf(getMainLooper()).idle();
        // The tutorial flag is carried on to the answer screen.
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("tutorial_mode", false));
    }
}
