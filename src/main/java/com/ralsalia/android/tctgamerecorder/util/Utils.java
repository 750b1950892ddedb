/*
 * Reads boolean settings that ship as app resources but can be overridden by an XML defaults file
 * at a fixed device path. getBoolean takes the resource value first, then asks getISDMString for a
 * matching entry in that file and uses it whenever its text is nonempty.
 */
package com.ralsalia.android.tctgamerecorder.util;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
    private static final String TAG = "Utils";
    /**
     * An entry is found as a bool element whose name attribute equals the setting name, with the
     * value as the element's text.
     */
    private static final String NAME = "name";
    private static final String PATH = "/custpack/plf/ScreenRecorder/";
    private static final String FILE = "isdm_ScreenRecorder_defaults.xml";
    private static final String BOOL = "bool";

    public static boolean getBoolean(Context context, String def_name) {
        Resources res = context.getResources();
        // getIdentifier returns 0 for an unknown name, and getBoolean(0) then throws
        // Resources.NotFoundException outside the try, so the name must exist as a bool resource.
        int id = res.getIdentifier(def_name, "bool", context.getPackageName());
        boolean result = context.getResources().getBoolean(id);
        try {

            File f = new File(PATH + FILE);
            String bool_frameworks = getISDMString(f, def_name, BOOL);
            Log.e(TAG, "bool_frameworks is " + bool_frameworks);
            // Boolean.parseBoolean gives true only for "true" in any letter case, so any other
            // nonempty text, such as "1", yields false; read or parse errors are logged and keep
            // the resource value.
            if (!TextUtils.isEmpty(bool_frameworks)) {
                result = Boolean.parseBoolean(bool_frameworks);
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParserException");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "IOException");
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the text of the first element named tag_type whose name attribute equals
     * string_name, stopping the scan there, or null if the file is absent or nothing matches.
     */
    private static String getISDMString(File file, String string_name, String tag_type)
            throws XmlPullParserException, IOException {
        String string_keyvalue = null;
        if ((file.exists()) && (file != null)) {
            InputStream inputStream = new FileInputStream(file);
            XmlPullParser xmlParser = Xml.newPullParser();
            xmlParser.setInput(inputStream, "utf-8");
            int evtType = xmlParser.getEventType();
            boolean query_end = false;
            while (evtType != XmlPullParser.END_DOCUMENT && !query_end) {
                switch (evtType) {
                case XmlPullParser.START_TAG:
                    String start_tag = xmlParser.getAttributeValue(null, NAME);
                    String start_type = xmlParser.getName();
                    if (start_tag != null && tag_type.equals(start_type) && start_tag.equals(string_name)) {
                        // nextText reads the element's text and expects it to contain no child
                        // elements.
                        string_keyvalue = xmlParser.nextText();
                        query_end = true;
                    }
                    break;
                }
                evtType = xmlParser.next();
            }
            inputStream.close();
        }
        return string_keyvalue;
    }
}
