/*
 * Holds one static, non-final boolean flag that starts out false.
 */
package com.ralsalia.soundrecorder;

public class Constants {
    public static boolean isSupportSDKUpload = false;
}
