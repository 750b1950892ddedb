/*
 * Callback contract whose single method implementers run on dismissal.
 */
package com.ralsadex.settings.dialog;

public interface IDialogDismiss {
    void invokeDismiss();
}
