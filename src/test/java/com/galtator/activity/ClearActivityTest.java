/*
 * Checks ClearActivity as opened from its createIntent. Each test looks at the clear and unlock
 * records it writes while being created, the texts it shows, and where its share, next and back
 * buttons lead. The cases are an ordinary file, the last file of a stage, the last file of all,
 * and the tutorial. Each test starts from the stage data GameData.load writes and from an empty
 * list of sent analytics hits, so event counts see only the current test's hits.
 */
package com.galtator.activity;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.galtator.GameData;
import com.galtator.R;
import com.galtator.model.Question;
import com.galtator.model.Stage;
import com.galtator.util.GAConst;
import com.galtator.util.UserData;
import com.google.android.gms.analytics.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.galtator.activity.ReasoningActivityTest.assertStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearActivityTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared first so the exact event count below sees only this test's hits.
        Tracker.SENT.clear();
        GameData.load();
    }

    private ClearActivity_ open(int stageNo, int fileNo, boolean tutorial) {
        // setup() runs create through resume, so whatever the screen records on opening is already
        // written when open returns.
        return Robolectric.buildActivity(ClearActivity_.class, ClearActivity.createIntent(app, stageNo, fileNo, tutorial)).setup().get();
    }

    private static String text(ClearActivity_ a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void recordsTheClearShowsTheAnswerSharesAndGoesNext() {
        // Checked before opening, so the unlock below is shown to come from this clear.
        assertFalse(Question.getIsUnlock(2, 3));
        ClearActivity_ a = open(2, 2, false);
        Question q = Question.getQuestion(app, 2, 2);
        assertTrue(q.isClear);
        assertTrue(Question.getIsUnlock(2, 3));
        assertFalse(UserData.alreadyTutorial());
        assertEquals(q.title, text(a, R.id.text_view_header));
        assertEquals(q.answer, text(a, R.id.text_view_kaitou));
        assertEquals(q.commentary, text(a, R.id.text_view_kaisetsu));

        a.findViewById(R.id.btn_share).performClick();
        Intent tweet = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        // The share text is the resource string formatted with the question's title, read back
        // from the "text" query parameter of the started intent.
        assertEquals(a.getString(R.string.clear_share_text, q.title), tweet.getData().getQueryParameter("text"));
        // 到達 and シェア events reach Google Analytics under the file's category.
        assertEquals(2, Tracker.SENT.stream().filter(hit -> "event".equals(hit.get("type"))
                && GAConst.getCategory(2).equals(hit.get("category"))
                && ("到達".equals(hit.get("action")) || "シェア".equals(hit.get("action")))).count());

        a.findViewById(R.id.btn_next).performClick();
        // Stage 2, file 3, not tutorial; assertStarted also consumes nothing more than the intent
        // passed in.
        assertStarted(StoryActivity_.class, 2, 3, false, shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    @Test
    public void lastOfAStageClearsItUnlocksTheNextStageAndTheLastOfAllHasNoNext() {
        // Opening file 3 of stage 1 clears the whole stage, so this data treats it as the stage's
        // last file.
        ClearActivity_ a = open(1, 3, false);
        assertTrue(Stage.getIsClear(1));
        assertFalse(Stage.getIsClear(2));
        assertTrue(Stage.getIsUnlock(2));
        assertTrue(Question.getIsUnlock(2, 1));
        a.findViewById(R.id.btn_next).performClick();
        assertStarted(StoryActivity_.class, 2, 1, false, shadowOf(a).getNextStartedActivity());

        // Stage 4 stays locked after file 4 of stage 3, so there is no next file and the next
        // button is disabled.
        a = open(3, 4, false);
        assertFalse(Stage.getIsUnlock(4));
        assertFalse(a.findViewById(R.id.btn_next).isEnabled());
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void tutorialIsMarkedDoneAndNextLeadsToStageSelect() {
        // Stage 0 with the tutorial flag. Here sharing and back are both disabled, and next goes
        // to stage select instead of a story.
        ClearActivity_ a = open(0, 1, true);
        assertTrue(UserData.alreadyTutorial());
        assertTrue(Stage.getIsUnlock(1));
        assertTrue(Question.getIsUnlock(1, 1));
        assertFalse(a.findViewById(R.id.btn_share).isEnabled());
        assertFalse(a.findViewById(R.id.btn_back).isEnabled());
        a.findViewById(R.id.btn_next).performClick();
        assertEquals(SelectStageActivity_.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }
}
