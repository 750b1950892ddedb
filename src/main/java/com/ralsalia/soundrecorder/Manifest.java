/*
 * Holds permission names as string constants: one standard Android permission and one permission
 * scoped to this app's package.
 */
package com.ralsalia.soundrecorder;

public final class Manifest {

    public static final class permission {

        public static final String ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";

        public static final String C2D_MESSAGE = "com.ralsalia.soundrecorder.permission.C2D_MESSAGE";
    }

}
