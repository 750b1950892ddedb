/*
 * Wraps the legacy android.hardware.Camera API around one front-facing camera. initial opens the
 * camera and caches its CameraInfo and a Parameters object, which the focus, preview-size and
 * frame-rate setters then edit. None of those edits reach the device until startPreview pushes
 * them with setParameters, attaches the SurfaceTexture, applies a display rotation and starts
 * frames. initial must therefore succeed before the other instance methods are used, and destroy
 * stops the preview and releases the camera. Static helpers open a camera by facing and compute a
 * rotation from a camera id.
 */
package com.ralsalia.android.tctgamerecorder.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class CameraHelper {

    /**
     * Only compared against the quality argument of the setters: QUALITY_HIGH picks the largest
     * supported option, and any other value, this one included, picks the smallest.
     */
    public static final int QUALITY_LOW = 17;
    public static final int QUALITY_HIGH = 16;
    private CameraInfo mCameraInfo ;
    private Parameters mParameters;
    /**
     * Left at 0 until setPreviewSize finds a positive size, and unchanged when it finds none.
     */
    public int mPreviewWidth ;
    public int mPreviewHeight;
    public Camera mCamera ;

    public Camera getOpenedCamera() {
        return mCamera;
    }

    public int getOrientation() {
        // mCameraInfo is null until initial succeeds, so calling this earlier throws a
        // NullPointerException.
        return mCameraInfo.orientation;
    }

    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(CameraInfo.CAMERA_FACING_FRONT);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static Camera getDefaultCamera(int facing) {

        int numberOfCameras = Camera.getNumberOfCameras();

        CameraInfo cameraInfo = new CameraInfo();
        Camera camera = null;
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo( i, cameraInfo);

            if (cameraInfo.facing == facing) {
                try {
                    camera = Camera.open(i);
                } catch (RuntimeException e) {
                    Log.e("ViewMe_YY","Camera.open(i) failed" , e);
                }
                break;
            }
        }
        return camera;
    }

    /**
     * Example: a front camera at 270 with screen 0 gives (270+0)%360=270, then (360-270)%360=90. A
     * back camera at 90 with screen 0 gives (90-0+360)%360=90. The +360 keeps the back-facing
     * result non-negative, because Java's % keeps the sign of a negative left operand.
     */
    public static int getDisplayOrientation(int screenOrientation, int cameraId) {
        CameraInfo info = new CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int rotation;
        if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
            rotation = (info.orientation + screenOrientation) % 360;
            rotation = (360 - rotation) % 360; // compensate the mirror
        } else { // back-facing
            rotation = (info.orientation - screenOrientation + 360) % 360;
        }
        return rotation;
    }

    /**
     * Returns false when no front camera exists, the open fails, or reading parameters throws. In
     * each case the exception is logged rather than rethrown.
     */
    public boolean initial(){
        Log.e("ViewMe_YY","CameraHelper->initial");
        boolean success = false;
        try {

            mCamera =  getDefaultFrontFacingCameraInstance();

            if (mCamera != null) {
                mCameraInfo = new CameraInfo();
                // Reads info for the first front-facing camera, the one
                // getDefaultFrontFacingCameraInstance opened.
                for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                    Camera.getCameraInfo(i, mCameraInfo);
                    if (mCameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT) break;
                }
                mParameters = mCamera.getParameters();

                // Takes effect only if the device lists "auto" among its focus modes, and only on
                // the cached Parameters until startPreview.
                setFocusMode("auto");

                success = true;
                Log.e("ViewMe_YY","CameraHelper->initial complete.");
            }

        } catch (Exception e1) {
            Log.e("ViewMe_YY","CameraHelper->initial: failed to start camera" , e1);
        }
        return success;
    }

    public void setPreviewCallback(Camera.PreviewCallback previewCallback ){
        if (mCamera != null) {
            mCamera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * An exact string match against the supported list is required; an unsupported mode leaves the
     * current setting untouched.
     */
    public void setFocusMode(String focusMode) {

        List<String> fsList = mParameters.getSupportedFocusModes();
        for (String fs : fsList) {
            if (fs.equals(focusMode)) {
                mParameters.setFocusMode(focusMode);
            }
        }
    }

        /**
         * Chooses by width alone, and the strict comparisons keep the first of any equal widths.
         * Example: for 640x480, 1280x720 and 320x240, QUALITY_HIGH picks 1280x720 and any other
         * value picks 320x240.
         */
        public void setPreviewSize(int quality) {
            if (mParameters != null) {
                List<Size> list = mParameters.getSupportedPreviewSizes();
                Size rSize = null;
                int w = -1;
                int h = -1;

                if (quality == QUALITY_HIGH) {
                        for(Size size : list){
                        if (size.width > w) {
                            rSize = size;
                            w = rSize.width;
                            h = rSize.height;
                        }
                    }
                } else {
                    for(Size size : list) {
                        if (w < 0 || size.width < w) {
                            rSize = size;
                            w = rSize.width;
                            h = rSize.height;
                        }
                    }
                }

                // An empty list leaves w and h at -1, so neither the Parameters nor the public
                // size fields change.
                if (w > 0 && h > 0) {
                    mParameters.setPreviewSize(w, h);
                    mPreviewWidth = w;
                    mPreviewHeight = h;
                }
            }
        }

        /**
         * Example: for supported rates 15, 24 and 30, QUALITY_HIGH picks 30 and any other value
         * picks 15. An empty list leaves fps at -1, and nothing is set.
         */
        public void setPreviewFrameRate(int quality) {
            if (mParameters != null) {
                List<Integer> fpsList = mParameters.getSupportedPreviewFrameRates();
                int fps = -1;
                if (quality == QUALITY_HIGH) {
                    for (int f : fpsList) {
                        if (f > fps) {
                            fps = f;
                        }
                    }
                } else {

                    for (int f : fpsList) {
                        if (fps < 0 || f < fps) {
                            fps = f;
                        }
                    }
                }
                if (fps > 0) {
                    mParameters.setPreviewFrameRate(fps);
                }
            }
        }

        /**
         * Unlike setPreviewCallback, this has no null check, so it needs a camera opened by
         * initial.
         */
        public void setErrorCallback(Camera.ErrorCallback errorCallback) {
            mCamera.setErrorCallback(errorCallback);
        }

        /**
         * Parameters are applied first so the chosen size, rate and focus are in force when the
         * preview starts. rotation is passed through as rot to getCameraDisplayOrientation, and
         * any exception is logged and reported as false.
         */
        public boolean startPreview(SurfaceTexture previewSurfaceTexture ,Context context, int rotation) {
            boolean success = false;
            try {
                mCamera.setParameters(mParameters);
                mCamera.setPreviewTexture(previewSurfaceTexture);
                mCamera.setDisplayOrientation(getCameraDisplayOrientation(context,rotation));
                mCamera.startPreview();
                success = true;
            } catch (Exception preview_e) {
                Log.e("ViewMe_YY","CameraHelper->initial: Preview failed" , preview_e);
            }
            return success;
        }

        /**
         * rot is matched against 0 to 3. Every combination without a branch keeps 270, such as
         * landscape with rot 0 or a camera orientation other than 90 or 270. Example: portrait,
         * camera 270, rot 0 gives 90; landscape, camera 90, rot 1 gives 180.
         */
        public int getCameraDisplayOrientation(Context context,int rot)
        {
            int degrees = 270;
            int orientation = context.getResources().getConfiguration().orientation;
            int cameraOrientation = mCameraInfo.orientation;
            Log.i("handlePreview"," configuration().orientation:"+ orientation+ " Camera orientation:"
                    + cameraOrientation+" display rotation:"+ rot);
            if (orientation==Configuration.ORIENTATION_LANDSCAPE){
                if(cameraOrientation==270){
                    if (rot==1){
                        degrees = 0;
                    }
                    else if(rot==3){
                        degrees = 180;
                    }
                }else if(cameraOrientation==90){
                    if (rot==1){
                        degrees = 180;
                    }
                    else if(rot==3){
                        degrees = 0;
                    }
                }
            }else if (orientation==Configuration.ORIENTATION_PORTRAIT){
                if(cameraOrientation==270){
                    if (rot==0){
                        degrees = 90;
                    }
                    else if(rot==2){
                        degrees = 270;
                    }
                }else if(cameraOrientation==90){
                    if (rot==0){
                        degrees = 270;
                    }
                    else if(rot==2){
                        degrees = 90;
                    }
                }
            }

            return degrees;
        }

        /**
         * Applies the given degrees directly, without the mapping in getCameraDisplayOrientation.
         */
        public void setDisplayOrientation(int degrees) throws Exception{
            mCamera.setDisplayOrientation(degrees);
            Log.e("RecordService", "setDisplayOrientation:  " + degrees);
        }


        /**
         * The preview is stopped before the callbacks are cleared and the camera is released.
         * Setting mCamera to null makes a repeat call do nothing, but if any step throws, mCamera
         * keeps its reference.
         */
        public void destroy() {
            if (mCamera != null) {
                try {
                    mCamera.stopPreview();
                    mCamera.setPreviewCallback(null);
                    mCamera.setErrorCallback(null);
                    mCamera.release();
                    mCamera = null;
                } catch (Exception e) {
                    Log.e("ViewMe_YY","CameraHelper->destroy() failed" , e);
                }
            }

        }

}
