package com.ralsadex.mibc.library.refect;

import java.lang.reflect.Method;

/**
 * Reaches the hidden members of android.telephony.TelephonyManager by reflection.
 */
public class TelephonyManager {
    private final android.telephony.TelephonyManager tm;

    public TelephonyManager(android.telephony.TelephonyManager tm) {
        this.tm = tm;
    }

    /** The hidden isMultiSimEnabled(); where it can't be reached, more than one phone slot. */
    public boolean isMultiSimEnabled() {
        try {
            Method m = android.telephony.TelephonyManager.class.getMethod("isMultiSimEnabled");
            // A null result fails the unboxing and also falls through to the slot count.
            return (Boolean) m.invoke(tm);
        } catch (Exception e) {
            // A null tm counts as a single SIM.
            return tm != null && tm.getPhoneCount() > 1;
        }
    }
}
