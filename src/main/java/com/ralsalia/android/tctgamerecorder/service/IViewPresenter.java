package com.ralsalia.android.tctgamerecorder.service;

import android.view.TextureView;

/**
 * Presenter used to update the view when the record state changes.
 */
public interface IViewPresenter {
    /**
     * Prepare for recording.
     */
    void prepareForRecord();

    /**
     * Directly start record.
     */
    void directStartRecord();

    /**
     * Exit the app.
     */
    void exitApp();

    /**
     * Called when recording is finished.
     */
    void recordFinished();

    /**
     * Get the record state.
     */
    int getState();

    /**
     * Gets the surfaceTextureListener of the TextureView.
     *
     * @return SurfaceTextureListener
     */
    TextureView.SurfaceTextureListener getSurfaceListener();
}
