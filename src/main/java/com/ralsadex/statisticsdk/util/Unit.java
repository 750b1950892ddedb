package com.ralsadex.statisticsdk.util;

/**
 * Time units of the report period.
 */
public enum Unit {
    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000 ms. The L suffix makes the product a long.
     */
    DAY(24 * 60 * 60 * 1000L);

    public final long millis;

    Unit(long millis) {
        this.millis = millis;
    }
}
