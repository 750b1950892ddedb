/*
 * Keeps one process-wide handle on the system TelephonyManager, and reads the network country code
 * from it without ever returning null.
 */
package com.net.core.unit;

import android.content.Context;
import android.telephony.TelephonyManager;

public class TelephonyManagerUtil {
    private static TelephonyManagerUtil sInstance;
    private final TelephonyManager mTelephonyManager;

    private TelephonyManagerUtil(Context context) {
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static synchronized TelephonyManagerUtil getInstance(Context context) {
        if (sInstance == null) {
            // The application context is used so that the cached instance holds no Activity.
            sInstance = new TelephonyManagerUtil(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * "" when there is no network country.
     */
    public String getNetworkCountryIso() {
        // The service can be null on devices without telephony; both null cases give "".
        String iso = mTelephonyManager == null ? null : mTelephonyManager.getNetworkCountryIso();
        return iso == null ? "" : iso;
    }
}
