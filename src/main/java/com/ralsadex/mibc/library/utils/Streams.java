package com.ralsadex.mibc.library.utils;

import java.io.Closeable;

public class Streams {

    /** Closes c if it is not null; a failure to close is ignored. */
    public static void safeClose(Closeable c) {
        if (c != null) {
            try {
                // Runtime exceptions from close are swallowed too, not only IOException.
                c.close();
            } catch (Exception ignore) {
            }
        }
    }
}
