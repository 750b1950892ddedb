/*
 * Holds one shared flusher, created when the class loads. flush loads each stored batch together
 * with the path of its file and hands the batch to StatisticAgent.sendReport. It deletes the file
 * only when that send returns true, so batches that fail stay on disk for the next flush.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Context;

import com.ralsadex.statisticsdk.flatdata.BatchRecord;
import com.ralsadex.statisticsdk.util.LogUtil;
import com.ralsadex.statisticsdk.util.StatisticsFileStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the batches stored under other days' files and deletes each one that got through.
 */
public class StatisticFlusher {
    private static final StatisticFlusher instance = new StatisticFlusher();

    public static StatisticFlusher getInstance() {
        return instance;
    }

    public void flush(Context context) {
        HashMap<BatchRecord, String> batches = StatisticsFileStore.getInstance().loadStatisticsFiles(context);
        // A null result means no stored files were loaded, so there is nothing to send.
        if (batches == null) {
            return;
        }
        for (Map.Entry<BatchRecord, String> entry : batches.entrySet()) {
            if (StatisticAgent.getInstance().sendReport(entry.getKey())) {
                new File(entry.getValue()).delete();
                LogUtil.info("flushed " + entry.getValue());
            }
        }
    }
}
