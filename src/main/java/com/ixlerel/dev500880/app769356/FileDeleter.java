/*
 * Removes the file at the first given path on a worker thread, then passes the outcome to the
 * optional Callback on the main thread, where AsyncTask runs onPostExecute.
 */
package com.ixlerel.dev500880.app769356;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and reports on the main thread whether it is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onResult(boolean ok);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // delete() is false both when deleting fails and when there was nothing to delete; the
        // exists() check counts the second case as success, so a path that never existed reports
        // true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // The callback may be null, and then the result is simply dropped.
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
