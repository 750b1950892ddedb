/*
 * Stores and reads values in the "setting_info" preferences file. The type used is chosen from the
 * runtime class of the value passed to put, or of the default passed to get.
 */
package com.ralsadex.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's preferences: put stores a String, Integer, Long, Float or Boolean; get returns
 * the stored value of the default's type.
 */
public class SPUtils {
    private static final String FILE_NAME = "setting_info";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        // Types are checked in order. Anything else, such as a Double 1.5, is stored through
        // toString as the String "1.5".
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else {
            // A null value removes the key, since putString with null acts as remove.
            editor.putString(key, object == null ? null : object.toString());
        }
        editor.apply();
    }

    /**
     * The default both picks the type and is returned when the key is absent; it must match the
     * type used in put.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        }
        // A default that is not a String, and not null, fails this cast; a null default returns
        // null for an absent key.
        return sp.getString(key, (String) defaultObject);
    }
}
