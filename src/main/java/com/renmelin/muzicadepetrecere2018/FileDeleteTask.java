/*
 * Deletes one file off the main thread and passes File.delete's result to an optional callback,
 * which AsyncTask runs on the main thread.
 */
package com.renmelin.muzicadepetrecere2018;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to {@code execute(path)} in the background.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only the first path is used; the result is false when the file is absent or cannot be
        // deleted.
        return new File(params[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleteResult(result);
        }
    }
}
