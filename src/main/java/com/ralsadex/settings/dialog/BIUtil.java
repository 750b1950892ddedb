/*
 * Process-wide singleton; the nested holder class creates the instance the first time getInstance
 * runs.
 */
package com.ralsadex.settings.dialog;

public class BIUtil {

    private static class SingletonHolder {
        private static BIUtil instance = new BIUtil();
    }

    public static BIUtil getInstance() {
        return SingletonHolder.instance;
    }

    private BIUtil() {
    }

    public void BIPageCondition(String entry, String pageId, String content, String action) {
    }

}
