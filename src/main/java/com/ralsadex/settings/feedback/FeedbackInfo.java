/*
 * Reply body of the feedback request, filled by fastjson in FeedbackActivity.submit.
 */
package com.ralsadex.settings.feedback;

public class FeedbackInfo {
    public int status;
    public int compress;
    public String data;
    public String msg;
}
