package com.galtator;

import android.app.Application;

import com.galtator.manager.AdInterstitialManager;
import com.galtator.manager.QaManager;
import com.galtator.manager.StatusManager;
import com.galtator.model.Question;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test setup: the stage data of stubs/server saved and StatusManager filled as TitleActivity does
 * on a fresh start, with the singletons that carry state between tests made anew.
 */
public class GameData {

    /**
     * Reads the "_a" set of keys; "avarage" must stay spelled as in the file or getDouble throws.
     */
    public static JSONObject load() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/stage/story13.json")), "UTF-8"));
        StatusManager s = new StatusManager();
        s.mTrapCount = json.getInt("trap_count_a");
        s.mInterstitialCount = json.getInt("interstitial_count_a");
        s.mTrapQaCount = json.getInt("trap_qa_count_a");
        s.mQaCount = json.getInt("qa_count_a");
        s.mUseQa = json.getInt("use_qa_a") == 1;
        JSONArray t = json.getJSONArray("timing_a");
        for (int i = 0; i < t.length(); i++) {
            // Seconds in the file become milliseconds, truncated by the cast: 1.5 gives 1500.
            s.appendTrapTiming((long) (t.getJSONObject(i).getDouble("avarage") * 1000), (long) (t.getJSONObject(i).getDouble("appear") * 1000));
        }
        t = json.getJSONArray("timing_qa_a");
        for (int i = 0; i < t.length(); i++) {
            s.appendTrapQaTiming((long) (t.getJSONObject(i).getDouble("avarage") * 1000), (long) (t.getJSONObject(i).getDouble("appear") * 1000));
        }
        s.mUseTrap = json.getInt("use_trap_a") == 1;
        // Built only for what their constructors do; the objects are not kept.
        new QaManager();
        new AdInterstitialManager();
        Question.save(app, json.getJSONArray("data"));
        return json;
    }

    /** Runs the main looper frame by frame while real threads and timers work, until the condition holds (20 s at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline of 20000 ms, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // 17 ms is about one 60 Hz frame of looper time per pass.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(17));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // Gives real background threads time to finish and post back to the looper.
            Thread.sleep(20);
        }
    }
}
