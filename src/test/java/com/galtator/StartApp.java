/*
 * Runs the app's launcher activity for a span of wall-clock time. It advances the main looper in
 * 50 ms steps, matched by real sleeps, so that network threads and delayed posts both move on. It
 * then draws the decor view, and any dialog still showing over it, into one bitmap and writes that
 * as a PNG. Finally it walks both view trees, printing their non-empty texts. The StubServer is
 * started first so the app's requests are answered, and it is stopped in finally even when a step
 * throws.
 */
package com.galtator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not part of the test suite): serves the stand-in servers,
 * starts the manifest's launcher activity under Robolectric, lets it run for a few seconds,
 * saves a PNG of its screen (-Dscreen=path, default target/screen.png) and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer();
        try {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            // Takes the first activity that answers MAIN/LAUNCHER for this package; if the
            // manifest declares none, get(0) throws.
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
            // setup() takes the activity through create, start, resume and becoming visible.
            // Window focus is then given as the system would, since some screens wait for it.
            Activity activity = Robolectric.buildActivity(launcher, main).setup().windowFocusChanged(true).get();
            // Set with -Dseconds=N; the default 5 gives a 5000 ms run.
            long end = System.currentTimeMillis() + Long.getLong("seconds", 5) * 1000;
            while (System.currentTimeMillis() < end) {
                // idleFor moves the looper's clock and runs what falls due, and the real sleep
                // lets other threads work. Over the run, looper time roughly keeps pace with wall
                // time.
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            // Sized to the laid-out decor view. Under the configured qualifiers (360x640 dp at
            // xhdpi's density of 2), that is 720x1280 px.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            root.draw(canvas);
            // Only the most recent dialog is looked at; earlier ones that are still open are not
            // drawn.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                // A dialog is a window of its own, drawn centred over the activity's.
                View top = dialog.getWindow().getDecorView();
                // Example: a 720x1280 root with a 600x400 dialog moves the canvas by (60, 440)
                // before the dialog draws.
                canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
                top.draw(canvas);
                System.out.println("Dialog shown:");
                printTexts(top, "  ");
            }
            File file = new File(System.getProperty("screen", "target/screen.png"));
            // Resolving to absolute first gives a parent even for a bare file name such as
            // "screen.png", whose relative File has no parent.
            file.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + launcher.getName() + "; screen saved to " + file.getAbsolutePath());
            // Lists every path the app asked for during the run, in order and with its query.
            System.out.println("Stand-in server requests: " + server.requests);
            System.out.println("Screen:");
            printTexts(root, "  ");
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first, with the same indent at every level. A view that is INVISIBLE or GONE is
     * skipped with its whole subtree. Buttons and other TextView subclasses are printed under
     * their own class name.
     */
    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
