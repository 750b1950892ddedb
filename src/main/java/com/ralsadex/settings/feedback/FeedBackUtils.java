/*
 * Checks feedback contact text against Android's email address pattern; null gives false.
 */
package com.ralsadex.settings.feedback;

import android.util.Patterns;

public class FeedBackUtils {
    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }
}
