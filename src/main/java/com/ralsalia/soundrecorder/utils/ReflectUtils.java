/*
 * Looks up framework methods that the public SDK does not expose, by name through reflection, and
 * returns the Method objects for callers to invoke. StorageVolume is reached only by class name.
 * Any failed lookup reaches the caller as a checked exception. getITelecomService fetches the
 * telecom binder from ServiceManager and wraps it with the stub's asInterface.
 */
package com.ralsalia.soundrecorder.utils;

import android.os.IBinder;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

/**
 * Hidden framework methods reached by reflection: the storage volume list and the telecom call
 * state.
 */
public class ReflectUtils {

    public static Method getVolumeList() throws Exception {
        return StorageManager.class.getMethod("getVolumeList");
    }

    public static Method getPath() throws Exception {
        return Class.forName("android.os.storage.StorageVolume").getMethod("getPath");
    }

    public static Method isRemovable() throws Exception {
        return Class.forName("android.os.storage.StorageVolume").getMethod("isRemovable");
    }

    public static Method getVolumeState() throws Exception {
        return StorageManager.class.getMethod("getVolumeState", String.class);
    }

    public static Method isPrimary() throws Exception {
        return Class.forName("android.os.storage.StorageVolume").getMethod("isPrimary");
    }

    public static Object getITelecomService() throws Exception {
        // Both invoke calls pass null as the receiver because getService and asInterface are
        // static.
        IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, "telecom");
        return Class.forName("com.android.internal.telecom.ITelecomService$Stub")
                .getMethod("asInterface", IBinder.class).invoke(null, binder);
    }

    public static Method getCallStateMethod(Class clazz) throws Exception {
        return clazz.getMethod("getCallState");
    }

    public static int getCallStateIdleValue() {
        return TelephonyManager.CALL_STATE_IDLE;
    }
}
