package com.ralsadex.mibc.library;

/**
 * Library-wide switches. DEBUG points the library at the staging push server; it is read once,
 * when the network layer first loads.
 */
public class TclPusher {
    /**
     * Set it before the network layer first loads; later changes have no effect.
     */
    public static boolean DEBUG = false;
}
