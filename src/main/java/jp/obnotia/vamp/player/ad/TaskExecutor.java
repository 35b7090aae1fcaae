package jp.obnotia.vamp.player.ad;

import android.os.AsyncTask;

/**
 * Runs tasks side by side on the shared pool, handing them the given String[] as it is.
 */
public final class TaskExecutor {
    private TaskExecutor() {
    }

    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task, String... params) {
        // The cast hands over the array itself instead of wrapping it as one element.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) params);
    }
}
