/*
 * Rebuilds the backend index on an AsyncTask worker thread and reports the outcome on the UI
 * thread to an optional callback. The backend must be set before execute, and an IOException is
 * kept for onFailure.
 */
package com.telvarix.aftershock.msgtools;

import android.os.AsyncTask;

import com.telvarix.aftershock.BackendHelper;

import java.io.IOException;

public class IndexRepairTask extends AsyncTask<Void, Void, Void> {
    BackendHelper backend;
    RepairCompletedCallback callback;
    /**
     * Written by doInBackground and read in onPostExecute; null there means the rebuild finished
     * without an IOException.
     */
    Exception error;

    public void setBackend(BackendHelper backend) {
        this.backend = backend;
    }

    public void setCallback(RepairCompletedCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            backend.rebuildIndex();
        }
        catch (IOException e) { error = e; }

        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        // With no callback set, the result and any stored error are dropped.
        if (callback == null) return;

        if (error == null) callback.onSuccess();
        else callback.onFailure(error);
    }

    // Inner interface for a callback that will fire after the rebuild is complete.
    public interface RepairCompletedCallback {
        void onSuccess();
        void onFailure(Exception e);
    }
}
