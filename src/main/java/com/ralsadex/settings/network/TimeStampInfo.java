/*
 * Plain holder for a timestamp response: status, message and raw data strings, plus an optional
 * parsed DataBody that holds the timestamp as a long.
 */
package com.ralsadex.settings.network;

/**
 * Get Timestamp_info
 */

public class TimeStampInfo {

    public String status;
    public String msg;
    public String data;
    public DataBody dataBody;

    @Override
    public String toString() {
        // dataBody is not included in this text.
        return "TimeStampInfo{" +
                "status='" + status + '\'' +
                ", msg='" + msg + '\'' +
                ", data='" + data + '\'' +
                '}';
    }
    public static class DataBody {
        public long timestamp;

        @Override
        public String toString() {
            return "DataBody{" +
                    "timestamp='" + timestamp + '\'' +
                    '}';
        }
    }

}
