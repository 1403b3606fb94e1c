package com.drarorix.jeff.Canto.Juriti.Gemedeira;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

/**
 * Background task that loads one thing from its first parameter and reports the result to a
 * listener: onLoaded with the result, or onFailed when nothing could be loaded. A cancelled task
 * reports nothing.
 */
public abstract class LoaderTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onLoaded(Object result);

        void onFailed();
    }

    private static final String TAG = "LoaderTask";

    private final Listener listener;

    protected LoaderTask(Listener listener) {
        this.listener = listener;
    }

    /** Loads from param on a worker thread; null means nothing was found. */
    protected abstract Object load(P param) throws IOException;

    @SafeVarargs
    @Override
    protected final Object doInBackground(P... params) {
        try {
            return load(params[0]);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Unable to load " + params[0], e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null)
            listener.onLoaded(result);
        else
            listener.onFailed();
    }
}
