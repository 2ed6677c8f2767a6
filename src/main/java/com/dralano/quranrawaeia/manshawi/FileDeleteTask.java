/*
 * Runs the deletions on a background thread and reports one combined result on the main thread.
 */
package com.dralano.quranrawaeia.manshawi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the paths given to execute off the main thread, then tells the callback
 * on the main thread whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // &= keeps false once any delete fails. A file that is already missing also counts as
            // a failure, as File.delete returns false. With no paths the result is true.
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread; the callback must not be null.
        callback.onResult(success);
    }
}
