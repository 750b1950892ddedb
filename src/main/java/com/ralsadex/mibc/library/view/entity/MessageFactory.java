/*
 * Picks Message or MessageV2 from the JSON's protocolVersion and fills it with parse, so the
 * version decides how the launch intent is built. A missing version is read as -1; that, or any
 * unknown version such as 3, throws IllegalArgumentException carrying the whole JSON.
 */
package com.ralsadex.mibc.library.view.entity;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFactory {
    @NonNull
    public static Message message(Context context, @NonNull JSONObject messageInfo) throws JSONException, IllegalArgumentException {
        Message msg;
        int version = messageInfo.optInt("protocolVersion", -1);
        switch (version) {
            case Message.MESSAGE_VERSION:
                msg = new Message();
                break;
            case MessageV2.MESSAGE_VERSION:
                msg = new MessageV2();
                break;
            default:
                throw new IllegalArgumentException("unsupported message version : " + messageInfo.toString());
        }
        msg.parse(context, messageInfo);
        return msg;
    }
}
