package com.ralsadex.settings.network;

/**
 * For network request callback
 */

public class TimeStampCallBack {
    /**
     * Signals that a load finished. It carries no result or error information.
     */
    public interface LoadFinishedListener{
        void onLoadFinished();

    }
}
