/*
 * Reads version-2 messages, where activity is a JSON object rather than a class name. The launch
 * intent is built from that object's action, target package, class name, categories and extras.
 * All other fields are parsed by Message.parse, which reaches this override through dynamic
 * dispatch.
 */
package com.ralsadex.mibc.library.view.entity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Keep;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

@Keep
public class MessageV2 extends Message {
    /**
     * Protocol number MessageFactory matches to create a MessageV2; it hides the base class's
     * value of 1.
     */
    static final int MESSAGE_VERSION = 2;

    public String toString() {
        return "MessageV2{} " + super.toString();
    }

    /**
     * Extras come only from activity.extras here; the activityExtras map filled by parse is not
     * copied in. Without an activity object the app's launch intent is used, and that may be null.
     */
    protected Intent resolveStartActivityIntent(Context context, JSONObject data) {
        Intent intent = new Intent();
        JSONObject activity = data.optJSONObject("activity");
        if (activity != null) {
            String intentAction = activity.optString("action");
            if (!TextUtils.isEmpty(intentAction)) {
                intent.setAction(intentAction);
            }
            // Defaults to the app's own package, and className is resolved within this same
            // package. Example: {"className":"a.B"} with no targetPackageName gives a component of
            // this package plus a.B.
            String targetPackageName = activity.optString("targetPackageName", "");
            if (TextUtils.isEmpty(targetPackageName)) {
                targetPackageName = context.getPackageName();
            }
            intent.setPackage(targetPackageName);
            String className = activity.optString("className", "");
            if (!TextUtils.isEmpty(className)) {
                intent.setComponent(new ComponentName(targetPackageName, className));
            }
            // Blank or missing category entries are skipped.
            JSONArray jArray = activity.optJSONArray("categories");
            if (jArray != null) {
                for (int i = 0; i < jArray.length(); i++) {
                    String category = jArray.optString(i);
                    if (!TextUtils.isEmpty(category)) {
                        intent.addCategory(category);
                    }
                }
            }
            JSONObject jObj = activity.optJSONObject("extras");
            if (jObj != null) {
                Iterator<String> keys = jObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Non-string values are stored as their string form, for example 5 becomes
                    // "5".
                    String value = jObj.optString(key, "");
                    intent.putExtra(key, value);
                }
            }
        } else {
            intent = createLaunchIntent(context);
        }
        // null when there is no activity and the app has no launch activity
        if (intent != null) {
            // Replaces any flags the launch intent already carried.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        return intent;
    }
}
