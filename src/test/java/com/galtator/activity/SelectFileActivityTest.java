/*
 * Tests the file-select list for one stage. The test saves question data through PlayerFlow, marks
 * some files unlocked or cleared, and builds the screen for stage 3. It checks each row's state
 * text, the ad row placed fourth and which taps start the story screen. It then cycles the
 * lifecycle to show that the reloaded list keeps the ad already loaded.
 */
package com.galtator.activity;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galtator.R;
import com.galtator.model.Question;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SelectFileActivityTest extends PlayerFlow {

    private static String text(View row, int id) {
        // Casts to TextView, so an id that names another view type fails with ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void questionsWithAnAdRowEveryFourthAndOnlyUnlockedOnesOpen() throws Exception {
        saveStubQuestions();
        // File 1 is unlocked and cleared and file 4 is unlocked. Files 2 and 3 are left as the
        // saved data sets them.
        Question.setIsUnlock(3, 1, true);
        Question.setIsClear(RuntimeEnvironment.getApplication(), 3, 1, true);
        Question.setIsUnlock(3, 4, true);
        ActivityController<SelectFileActivity_> controller = Robolectric.buildActivity(SelectFileActivity_.class,
                SelectFileActivity.createIntent(RuntimeEnvironment.getApplication(), 3)).setup();
        shadowOf(getMainLooper()).idle();
        SelectFileActivity files = controller.get();
        assertTrue(Tracker.SENT.stream().anyMatch(hit -> "ファイルセレクト".equals(hit.get("screen"))));
        ListView list = files.findViewById(R.id.list_view);
        // Five children: files 1 to 3, the ad at position 3, then file 4, so file 4 sits at
        // position 4.
        assertEquals(5, list.getChildCount());
        assertEquals("解決済み", text(list.getChildAt(0), R.id.list_text_view_state));
        assertEquals("", text(list.getChildAt(1), R.id.list_text_view_state));
        assertEquals("未解放", text(list.getChildAt(2), R.id.list_text_view_state));
        assertEquals("AD 1", text(list.getChildAt(3), R.id.text_view_title));
        assertEquals("PR", text(list.getChildAt(3), R.id.text_view_pr));
        assertEquals("FILE 04", text(list.getChildAt(4), R.id.list_text_view_file_no));

        // Position 2 is the file shown as "未解放", and tapping it starts nothing.
        tapRow(list, 2);
        assertNull(shadowOf(files).getNextStartedActivity());
        tapRow(list, 3); // the ad row opens no question
        assertNull(shadowOf(files).getNextStartedActivity());
        tapRow(list, 4);
        Intent story = shadowOf(files).getNextStartedActivity();
        assertEquals(StoryActivity_.class.getName(), story.getComponent().getClassName());
        assertEquals(3, story.getIntExtra("stage_no", -1));
        assertEquals(4, story.getIntExtra("file_no", -1));
        // A story opened from the list is never in tutorial mode.
        assertFalse(story.getBooleanExtra("tutorial_mode", true));

        StoryActivity storyScreen = (StoryActivity) open(StoryActivity_.class, story);
        AdView banner = (AdView) ((ViewGroup) storyScreen.findViewById(R.id.ad_banner)).getChildAt(0);
        assertEquals("AD", banner.getText().toString());
        // Its timer thread would outlive the test.
        storyScreen.stopTextAnimation();

        // Back from the story: the list reloads with the ad kept in its row.
        controller.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idle();
        assertEquals("AD 1", text(list.getChildAt(3), R.id.text_view_title));
        // A row built without a recycled view shows the ad already loaded.
        assertEquals("AD 1", text(list.getAdapter().getView(3, null, list), R.id.text_view_title));
    }
}
