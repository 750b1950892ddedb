/*
 * Turns error codes into string resources through getMessageId and shows the result either in a
 * dialog or in a toast. showErrorInfo first asks SoundRecorderUtils to hide any dialog under the
 * shared tag and then shows a new ErrorDialogFragment under that tag, so a new error replaces the
 * shown one.
 */
package com.ralsalia.soundrecorder;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

/**
 * Turns the app's error codes into messages: the save/rename codes -1..-4 as toasts, the others
 * (the service's and the lists') in the error dialog "error_dialog".
 */
public class ErrorHandle {
    public static final String ERROR_DIALOG_TAG = "error_dialog";

    public static void showErrorInfo(AppCompatActivity activity, int errorCode) {
        SoundRecorderUtils.hideFragmentDialog(activity, ERROR_DIALOG_TAG);
        SoundRecorderUtils.showFragmentDialog(activity,
                ErrorDialogFragment.newInstance(R.string.error_title, getMessageId(errorCode)),
                ERROR_DIALOG_TAG);
    }

    public static void showErrorInfoInToast(Context context, int errorCode) {
        SoundRecorderUtils.showTextToast(context, context.getString(getMessageId(errorCode)));
    }

    /**
     * Codes -1 to -4 and 12 are literal values, the others come from SoundRecorderService; any
     * code not listed maps to error_unknown, for example -3 gives error_name_too_long. Case labels
     * must be distinct constants, so a service code that equals another label will not compile.
     */
    private static int getMessageId(int errorCode) {
        switch (errorCode) {
            case -1:
                return R.string.error_save_failed;
            case -2:
                return R.string.error_empty_name;
            case -3:
                return R.string.error_name_too_long;
            case -4:
                return R.string.error_file_exists;
            case SoundRecorderService.ERROR_RECORDER:
                return R.string.error_recorder;
            case SoundRecorderService.ERROR_NO_STORAGE:
                return R.string.error_no_storage;
            case SoundRecorderService.ERROR_PHONE_IN_USE:
                return R.string.error_phone_in_use;
            case SoundRecorderService.ERROR_PLAYER:
                return R.string.error_player;
            case SoundRecorderService.ERROR_FILE_NOT_FOUND:
                return R.string.error_file_not_found;
            case 12:
                return R.string.error_delete_failed;
            default:
                return R.string.error_unknown;
        }
    }
}
