/*
 * Stores SDK statistics on disk in a "log" folder under the app's internal files directory. Event
 * batches, an exception report and a history of update events are each written as a finished
 * FlatBuffers byte array that replaces the whole file. They are read back by loading the file into
 * memory and wrapping it as the matching root table. Batch and exception files are named with the
 * current ConfigUtil prefix plus the process name, so each prefix gets its own file, while the
 * update-events file carries only the process name. The FlatBuffers readers return null for a
 * missing, empty or unparsable file, and the writers log I/O failures instead of throwing. One
 * shared instance is reached through getInstance.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;

import com.google.flatbuffers.FlatBufferBuilder;
import com.ralsadex.statisticsdk.flatdata.BatchRecord;
import com.ralsadex.statisticsdk.flatdata.ReportRecord;
import com.ralsadex.statisticsdk.flatdata.history.HistoryReport;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * 统计文件的读取与缓存
 */
public class StatisticsFileStore {

    /**
     * Suffix of every batch file, whose full name is prefix + "_" + this, so loadStatisticsFiles
     * can find batches of any prefix by this ending.
     */
    public static final String STATISTICS_FILE = PreferenceUtils.PROCESS_NAME + ".bin";

    private static final String EXCEPTION_FILE = PreferenceUtils.PROCESS_NAME+"_exception.bin";

    /**
     * Unlike the other two names, this one is used with no prefix by its load, save and delete
     * methods, so one update-events file is shared across prefixes.
     */
    private static final String UPDATE_EVENTS_FILE = PreferenceUtils.PROCESS_NAME+"_updateEvents.bin";
    /**
     * 存放可持久化的日志的文件夹
     */
    private static final String LOG_DIR = "log";

    private static StatisticsFileStore instance;

    /**
     * Created lazily on first call; the lock is taken only while the instance is still null, and
     * the second check stops two threads that both saw null from each creating one.
     */
    public static StatisticsFileStore getInstance() {
        if (instance == null) {
            synchronized (StatisticsFileStore.class) {
                if (instance == null) {
                    instance = new StatisticsFileStore();
                }
            }
        }
        return instance;
    }

    /**
     * Collects batch files left under prefixes other than the current one, such as those written
     * by saveStatisticsAt for another time, mapping each parsed record to its absolute path.
     * Returns null, not an empty map, when the folder is missing or empty or no file qualifies.
     */
    public HashMap<BatchRecord, String> loadStatisticsFiles(Context context) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        HashMap<BatchRecord, String> batchRecordsMap = null;
        // listFiles gives null when the folder does not exist, which the check below covers.
        File[] files = statisticsLogFolder.listFiles();
        if (files != null && files.length > 0) {
            // 扫描所有统计记录
            for (File file : files) {
                // Example: with process name "app" and current prefix "p2", "p1_app.bin" is kept,
                // "p2_app.bin" is the current file and is filtered out, and "p1_app_exception.bin"
                // fails this suffix test.
                if (file.getName().endsWith(STATISTICS_FILE)) {
                    // 过滤掉常规统计上报文件
                    if (!file.getName().contains(ConfigUtil.getStatisticsPrefix())) {
                        BatchRecord batchRecord = readStatisticsFile(file);
                        // An unreadable or empty file is skipped; the scan goes on with the others.
                        if (null == batchRecord)
                            continue;
                        // The map is created only on the first readable file, which keeps the null
                        // return for the nothing-found case.
                        if (null == batchRecordsMap)
                            batchRecordsMap = new HashMap<>();
                        batchRecordsMap.put(batchRecord, file.getAbsolutePath());
                    }

                }

            }
        }
        return batchRecordsMap;
    }


    /**
     * 读取对象
     */
    public Serializable loadStatistics(Context context) {
        // Reads one Java-serialized object from prefix + "_statistics.text", a different file and
        // format from the FlatBuffers batches. It returns null when that file does not exist and
        // rethrows any failure, checked ones included, through sneakyThrow.
        try {
            Serializable object = null;
            File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
            if (!statisticsLogFolder.exists()) {
                statisticsLogFolder.mkdir();
            }
            File statisticsLogFile = new File(statisticsLogFolder, ConfigUtil
                .getStatisticsPrefix() + "_statistics.text");
            if (statisticsLogFile.exists()) {
                FileInputStream fis = new FileInputStream(statisticsLogFile);
                ObjectInputStream in = new ObjectInputStream(fis);
                object = (Serializable) in.readObject();
                in.close();
            }
            return object;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Removes only the current prefix's batch file, the one saveStatistics writes and
     * readStatistics reads; files under other prefixes stay.
     */
    public void deleteStatistics(Context context) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdir();
        }
        File statisticsLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix() + "_" + STATISTICS_FILE);
        if ((statisticsLogFile != null) && (statisticsLogFile.exists())) {
            statisticsLogFile.delete();
        }
    }

    /**
     * Removes the current prefix's exception file, the one saveException writes.
     */
    public void deleteException(Context context) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdir();
        }
        File exceptionLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix() + "_" + EXCEPTION_FILE);
        if ((exceptionLogFile != null) && (exceptionLogFile.exists())) {
            exceptionLogFile.delete();
        }
    }

    /**
     * Removes the single unprefixed update-events file.
     */
    public void deleteUpdateEvents(Context context){
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdir();
        }
        File updateEventsLogFile = new File(statisticsLogFolder, UPDATE_EVENTS_FILE);
        if ((updateEventsLogFile != null) && (updateEventsLogFile.exists())) {
            updateEventsLogFile.delete();
        }
    }

    /**
     * Same as saveStatistics except that the prefix comes from settingTimeMillis; when that prefix
     * differs from the current one, loadStatisticsFiles later picks the file up.
     */
    public void saveStatisticsAt(FlatBufferBuilder flatBufferBuilder, Context context,
        long settingTimeMillis) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdirs();
        }
        File statisticsLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix(settingTimeMillis) + "_" + STATISTICS_FILE);
        if (!statisticsLogFile.exists()) {
            try {
                // A failure here is only printed; the FileOutputStream below creates a missing
                // file by itself or fails on its own.
                statisticsLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // FileOutputStream truncates, so each save replaces the whole file rather than appending.
        // The stream is closed whether or not the write succeeds.
        try (BufferedOutputStream dataOutStream = new BufferedOutputStream(
                new DataOutputStream(
                    new FileOutputStream(statisticsLogFile)))) {
            // The builder must be finished. FlatBuffers fills its buffer from the end backwards,
            // so position() is where the data starts and offset() is its byte count; a 1024-byte
            // buffer holding 200 bytes has position 824, so bytes 824 to 1023 are written.
            dataOutStream.write(
                flatBufferBuilder.dataBuffer().array(),
                flatBufferBuilder.dataBuffer().position(),
                flatBufferBuilder.offset()
            );
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            LogUtil.error(e.toString());
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.error(e.toString());
        }
    }

    /**
     * 将统计写入文件
     */
    public void saveStatistics(FlatBufferBuilder flatBufferBuilder, Context context) {
        // Overwrites the current prefix's batch file, the one readStatistics reads back; the write
        // works as in saveStatisticsAt.
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);

        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdirs();
        }
        File statisticsLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix() + "_" + STATISTICS_FILE);
        if (!statisticsLogFile.exists()) {
            try {
                statisticsLogFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        try (BufferedOutputStream dataOutStream = new BufferedOutputStream(
                new DataOutputStream(
                    new FileOutputStream(statisticsLogFile)))) {
            dataOutStream.write(
                flatBufferBuilder.dataBuffer().array(),
                flatBufferBuilder.dataBuffer().position(),
                flatBufferBuilder.offset()
            );

        } catch (IOException e) {
            // Only I/O errors are caught here, and they are logged without a stack trace.
            LogUtil.error("FlatBuffers test: couldn't write file");
        }
    }

    /**
     * Reads the current prefix's batch file whole into memory and wraps it without copying as a
     * BatchRecord view. Returns null if the file is missing or empty, or if reading or parsing
     * throws.
     */
    public BatchRecord readStatistics(Context context) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);

        File statisticsLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix() + "_" + STATISTICS_FILE);
        if (statisticsLogFile.exists() == false) {
            LogUtil.info("统计文件不存在");
            return null;
        }

        RandomAccessFile raf;
        BatchRecord batchRecord = null;
        try {
            raf = new RandomAccessFile(statisticsLogFile, "r");
            // The length is cast to int, so the whole file must fit in one array.
            byte[] fileByteArray = new byte[(int) raf.length()];
            raf.readFully(fileByteArray);
            raf.close();
            if (fileByteArray.length == 0) {
                LogUtil.error("统计文件数据为空");
                return null;
            }
            BatchRecord record = BatchRecord.getRootAsBatchRecord(
                java.nio.ByteBuffer.wrap(fileByteArray));
            // This debug line reads the first event; if that throws, the catch turns it into a
            // null result even though the root was wrapped.
            LogUtil.debug("flat反序列化测试：" + record.getEvents(0).getName());
            batchRecord = record;
        } catch (Exception e) {
            LogUtil.error("FlatBuffers test: couldn't read file");
            e.printStackTrace();
        }
        return batchRecord;
    }

    /**
     * Same parsing as readStatistics but for any given file, as loadStatisticsFiles needs;
     * failures here are logged without a stack trace.
     */
    public BatchRecord readStatisticsFile(File statisticsFile) {
        if (!statisticsFile.exists()) {
            return null;
        }

        RandomAccessFile raf;
        BatchRecord batchRecord = null;
        try {
            raf = new RandomAccessFile(statisticsFile, "r");
            byte[] fileByteArray = new byte[(int) raf.length()];
            raf.readFully(fileByteArray);
            raf.close();
            if (fileByteArray.length == 0) {
                LogUtil.error("统计文件数据为空");
                return null;
            }
            BatchRecord record = BatchRecord.getRootAsBatchRecord(
                java.nio.ByteBuffer.wrap(fileByteArray));
            // As above, a batch with zero events makes this return null, and loadStatisticsFiles
            // skips it.
            LogUtil.debug("flat反序列化测试：" + record.getEvents(0).getName());
            batchRecord = record;
        } catch (Exception e) {
            LogUtil.error("FlatBuffers test: couldn't read file");
        }
        return batchRecord;
    }

    /**
     * Overwrites the current prefix's exception file with the finished builder's bytes; the stream
     * creates the file if absent, and any exception is only logged.
     */
    public void saveException(FlatBufferBuilder flatBufferBuilder, Context context) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdir();
        }
        File exceptionLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix() + "_" + EXCEPTION_FILE);

        try (BufferedOutputStream dataOutStream = new BufferedOutputStream(
                new DataOutputStream(
                    new FileOutputStream(exceptionLogFile)))) {
            dataOutStream.write(
                flatBufferBuilder.dataBuffer().array(),
                flatBufferBuilder.dataBuffer().position(),
                flatBufferBuilder.offset()
            );

        } catch (Exception e) {
            LogUtil.error("FlatBuffers test: couldn't write exception file");
        }
    }

    /**
     * Returns the current prefix's exception report, or null when the file is missing or empty or
     * fails to read or parse.
     */
    public ReportRecord loadException(Context context) {
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);

        File exceptionLogFile = new File(statisticsLogFolder, ConfigUtil
            .getStatisticsPrefix() + "_" + EXCEPTION_FILE);

        RandomAccessFile raf;
        ReportRecord exceptionRecord = null;
        try {
            if(exceptionLogFile.exists()){
                raf = new RandomAccessFile(exceptionLogFile, "r");
                byte[] fileByteArray = new byte[(int) raf.length()];
                raf.readFully(fileByteArray);
                raf.close();
                if (fileByteArray.length == 0) {
                    LogUtil.error("统计文件数据为空");
                    return null;
                }
                ReportRecord record = ReportRecord.getRootAsReportRecord(
                    java.nio.ByteBuffer.wrap(fileByteArray));
                LogUtil.debug("flat异常信息反序列化测试：" + record.getMessage());
                exceptionRecord = record;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return exceptionRecord;
    }

    /**
     * Reads the shared update-events file as a HistoryReport, giving null when it is missing,
     * empty or fails to read. The debug line touches the first item, so a throw there also gives
     * null.
     */
    public HistoryReport loadUpdateEvents(Context context){
        File statisticsLogFolder = new File(context.getFilesDir(),LOG_DIR);
        File updateEventsLogFile = new File(statisticsLogFolder,UPDATE_EVENTS_FILE);
        RandomAccessFile accessFile;
        HistoryReport updateEventsRecord = null;
        try{
            if(updateEventsLogFile.exists()){
                accessFile = new RandomAccessFile(updateEventsLogFile,"r");
                byte[] fileByteArray = new byte[(int) accessFile.length()];
                accessFile.readFully(fileByteArray);
                accessFile.close();
                if(fileByteArray.length == 0){
                    LogUtil.error("统计文件数据为空");
                    return null;
                }
                HistoryReport record = HistoryReport
                    .getRootAsHistoryReport(java.nio.ByteBuffer.wrap(fileByteArray));
                LogUtil.debug("flat update events test:"+record.getItem(0).getName());
                updateEventsRecord = record;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return updateEventsRecord;
    }

    /**
     * Overwrites the shared update-events file; the write works as in saveStatisticsAt, and any
     * exception is only logged.
     */
    public void saveUpdateEvents(FlatBufferBuilder flatBufferBuilder, Context context){
        File statisticsLogFolder = new File(context.getFilesDir(), LOG_DIR);
        if (!statisticsLogFolder.exists()) {
            statisticsLogFolder.mkdir();
        }
        File updateEventsFile = new File(statisticsLogFolder,UPDATE_EVENTS_FILE);
        try (BufferedOutputStream dataOutStream = new BufferedOutputStream(
                new DataOutputStream(
                    new FileOutputStream(updateEventsFile)))) {
            dataOutStream.write(
                flatBufferBuilder.dataBuffer().array(),
                flatBufferBuilder.dataBuffer().position(),
                flatBufferBuilder.offset()

            );
        }catch (Exception e){
            LogUtil.error("FlatBuffers test: couldn't write exception file");
        }
    }

    /**
     * 不声明 throws 而直接抛出受检异常
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The RuntimeException return type lets callers write "throw sneakyThrow(e)" so the
        // compiler sees that path end. T is inferred as an unchecked type at the call and the cast
        // is erased, so the original exception is thrown as it is and the method never returns.
        throw (T) thrown;
    }

}
