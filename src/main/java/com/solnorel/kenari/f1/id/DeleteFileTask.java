package com.solnorel.kenari.f1.id;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleteResult(boolean success);
    }

    private final DeleteListener listener;

    public DeleteFileTask(final DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (listener != null) {
            listener.onDeleteResult(success);
        }
    }
}
