package com.zentetor.monarch.content;

import android.os.AsyncTask;

/**
 * A task that downloads or copies data. The copy loop (FileUtils.writeStreamToFile) reports its
 * progress on the worker thread through downloadedBytes.
 */
public abstract class NetworkingAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    /**
     * @param bytes the bytes transferred since the previous call
     */
    public abstract void downloadedBytes(int bytes);
}
