package com.ralsadex.mibc.library.net;

/**
 * A lazily created single instance: create() runs once, on the first get().
 */
public abstract class Singleton<T> {
    private T mInstance;

    protected abstract T create();

    public final synchronized T get() {
        if (mInstance == null) {
            // If create returns null, it runs again on the next get.
            mInstance = create();
        }
        return mInstance;
    }
}
