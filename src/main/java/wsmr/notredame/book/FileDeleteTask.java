/*
 * Deletes each given path on a background thread and passes one combined result to the callback on
 * the main thread.
 */
package wsmr.notredame.book;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final ResultCallback callback;

    public FileDeleteTask(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        // The &= keeps the result false once any delete fails, but the loop still tries every
        // remaining path; with no paths the result is true.
        for (String path : paths)
            success &= new File(path).delete();
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onResult(success);
    }
}
