/*
 * Collects page visits, sessions, custom events and a stored exception report into one shared
 * FlatBuffers batch, saves that batch to a file on each pause, and on a later resume turns the
 * saved batch into JSON and sends it. Public calls post messages to one background HandlerThread,
 * and HandlerCallback passes each message in order to the matching private method. onPause adds
 * the pages that were closed to the current session group, finishes the builder and saves it.
 * After the session timeout, onResume reads the saved batch and tries to report it; if that fails,
 * it resets the builder and replays the batch into it. Once the builder or the saved batch reaches
 * maxDataSize, dataFull stops further collection.
 */
package com.ralsadex.statisticsdk.agent;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.flatbuffers.FlatBufferBuilder;
import com.ralsadex.statisticsdk.bean.EventItem;
import com.ralsadex.statisticsdk.bean.PageItem;
import com.ralsadex.statisticsdk.collector.UserInfoCollector;
import com.ralsadex.statisticsdk.flatdata.BatchRecord;
import com.ralsadex.statisticsdk.flatdata.EventGroup;
import com.ralsadex.statisticsdk.flatdata.EventRecord;
import com.ralsadex.statisticsdk.flatdata.KeyValueRecord;
import com.ralsadex.statisticsdk.flatdata.ReportRecord;
import com.ralsadex.statisticsdk.flatdata.history.HistoryEvent;
import com.ralsadex.statisticsdk.flatdata.history.HistoryReport;
import com.ralsadex.statisticsdk.net.DataSender;
import com.ralsadex.statisticsdk.util.ConfigUtil;
import com.ralsadex.statisticsdk.util.ContextHolder;
import com.ralsadex.statisticsdk.util.LogUtil;
import com.ralsadex.statisticsdk.util.NetUtils;
import com.ralsadex.statisticsdk.util.PreferenceUtils;
import com.ralsadex.statisticsdk.util.StatisticsFileStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticAgent {
    /**
     * Message ids that HandlerCallback switches on; MSG_QUIT ends the worker thread, and the next
     * send starts a new one.
     */
    public static final int MSG_PAGE_START = 0;
    public static final int MSG_PAGE_END = 1;
    public static final int MSG_EVENT = 2;
    public static final int MSG_RESUME = 3;
    public static final int MSG_PAUSE = 4;
    public static final int MSG_ABORT = 5;
    public static final int MSG_FLUSH = 6;
    public static final int MSG_CLEAR = 7;
    public static final int MSG_UPDATE = 8;
    public static final int MSG_QUIT = 999;
    /**
     * When true, onResume and onPause record the Context's simple class name as a page.
     */
    public static boolean autoTrace = true;
    /**
     * Zero makes checkSessionReport report on every new session; a nonzero value is a gap in
     * milliseconds that checkPeriodReport compares against the last report time.
     */
    public static long reportPeriod = 0;
    /**
     * Created eagerly, so the worker thread starts as soon as the class is loaded.
     */
    private static StatisticAgent instance = new StatisticAgent();
    private static Context appContext;
    /**
     * Defaults to 500 * 1024 = 512000 and is reloaded from AgentConfig on each onResume; it is
     * compared with the byte buffer capacity, not with the bytes written.
     */
    private static int maxDataSize = 500 * 1024;
    /**
     * Shared by every collection method; resetBuffers replaces it together with the offset lists,
     * and the offsets in those lists only point into the builder that created them.
     */
    private static FlatBufferBuilder builder = new FlatBufferBuilder(0);
    /**
     * Set when onResume starts a new session, so the next onPause appends a new session group
     * instead of replacing the last one.
     */
    private static boolean sessionPending = false;
    /**
     * Once set, page, event and pause handling return early until resetBuffers clears it.
     */
    private static boolean dataFull = false;
    /**
     * True only while onAppExit runs, so onPause closes pages that are still open at the pause
     * time instead of logging them as errors.
     */
    private static boolean exiting = false;
    private HandlerThread workerThread;
    private Handler workerHandler;
    private int pendingCount;
    private long sessionStartTime;
    private String spareText = "";
    private String spareTag = "";
    /**
     * Time of the last onPause; because it starts at 0, the first onResume sees a gap of the whole
     * current epoch time and starts a session unless the timeout is even larger.
     */
    private long pauseTime = 0l;

    private PageItem currentPage;
    /**
     * Pairs onResume with onPause; a second resume without a pause, or a pause without a resume,
     * is only logged.
     */
    private boolean resumed = false;
    /**
     * Page record offsets of the current session, collected across every pause that falls inside
     * the same session.
     */
    private List<Integer> pageOffsets = new ArrayList<>();
    /**
     * One session group offset per session; when a session continues, the last entry is replaced.
     */
    private List<Integer> sessionOffsets = new ArrayList<>();
    private List<Integer> eventOffsets = new ArrayList<>();
    /**
     * Exception report offsets, copied from the stored exception file or replayed from a saved
     * batch.
     */
    private List<Integer> infoOffsets = new ArrayList<>();
    /**
     * Holds the pages written during one onPause until they are moved into pageOffsets.
     */
    private List<Integer> pageRecordOffsets = new ArrayList<>();


    /**
     * Pages started but not yet written into the builder; onPause empties it.
     */
    private ArrayList<PageItem> pageItems = new ArrayList<>();

    private StatisticAgent() {
        initWorker();
    }

    public static StatisticAgent getInstance() {
        return instance;
    }

    /**
     * The handler uses HandlerCallback rather than a Handler subclass, so every message goes
     * through its switch on this background thread.
     */
    private void initWorker() {
        workerThread = new HandlerThread("statisticHandler", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper(), new HandlerCallback(this));
    }

    /**
     * Starts a new thread when none exists or when MSG_QUIT has already ended the last one.
     */
    private void ensureWorker() {
        if (workerThread == null || !workerThread.isAlive()) {
            initWorker();
        }
    }


    /**
     * Posts work to the worker so callers never touch the builder or the lists directly.
     */
    public void sendMessage(int msgId, Object obj) {
        ensureWorker();
        Message message = workerHandler.obtainMessage(msgId, obj);
        workerHandler.sendMessage(message);
    }

    public void sendEmptyMessage(int msgId) {
        ensureWorker();
        workerHandler.sendEmptyMessage(msgId);
    }

    /**
     * Keeps the application context for the static helpers but gives ContextHolder the context
     * exactly as it was passed.
     */
    private static void setContext(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
            ContextHolder.getInstance().setContext(context);
        }
    }

    /**
     * 页面进入
     */
    private void onPageStart(String pageName) {
        if (dataFull) {
            LogUtil.warn("统计数据已到达上限值，将不在统计信息");
            return;
        }
        LogUtil.warn("进入页面:" + pageName);
        long startTime = System.currentTimeMillis();
        PageItem pageItem = new PageItem(pageName);
        pageItem.setStartTime(startTime);
        pageItems.add(pageItem);
    }

    /**
     * 页面离开
     * 若找不到已有记录，则说明只调用了onPageEnd
     */
    private void onPageEnd(String pageName) {
        LogUtil.info("离开页面:" + pageName);

        if (dataFull) {
            LogUtil.warn("统计数据已到达上限值，将不在统计信息");
            return;
        }
        PageItem temp = null;
        // The loop does not stop at the first match: with two open "Main" pages, the one added
        // last is closed, and the older one stays open.
        for (PageItem pageItem : pageItems) {
            // 结束时间为该值表示页面尚未结束
            if (pageItem.getPageName().equals(pageName) &&
                    pageItem.getEndTime() == -8099484176161439744L) {
                temp = pageItem;
            }
        }
        // An open page is one whose end time still equals the sentinel value, so a page already
        // closed cannot be closed again.
        if (null == temp) {
            LogUtil.error(pageName + ":未执行onPageStart，却执行了onPageEnd");
        } else {
            temp.setEndTime(System.currentTimeMillis());
        }
    }

    /**
     * The label and name strings are created before the EventRecord, because a FlatBuffers string
     * cannot be built while a table is open.
     */
    private void onEvent(Object item) {
        if (dataFull) {
            return;
        }

        EventItem eventItem = (EventItem) item;
        int labelsOffset;
        if (eventItem.getEventParamMap() != null) {
            String labels = toJsonArray(eventItem.getEventParamMap()).toString();
            LogUtil.debug("event params：" + labels);
            labelsOffset = builder.createString(labels);
        } else {
            // An empty string marks an event without params, and buildJson leaves out the "i" key
            // when the labels equal "".
            labelsOffset = builder.createString("");
        }
        int nameOffset = builder.createString(eventItem.getEventName());

        int eventOffset = EventRecord.createEventRecord(builder, eventItem.getStartTime(),
                eventItem.getEventValue(), nameOffset, labelsOffset, eventItem.getEventType());
        eventOffsets.add(eventOffset);
    }

    /**
     * Each entry becomes an object with keys "k" and "v": {"color":"red"} gives
     * [{"k":"color","v":"red"}]; an entry that fails to convert is skipped and the rest are kept.
     */
    private JSONArray toJsonArray(Map<String, String> map) {
        JSONArray jsonArray = new JSONArray();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("k", entry.getKey());
                jsonObject.put("v", entry.getValue());
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * The max size is reloaded first, so the full-data check below uses the current configured
     * limit.
     */
    private void onResume(Context context) {
        appContext = context.getApplicationContext();
        maxDataSize = AgentConfig.getMaxDataSize(appContext);

        if (resumed) {
            LogUtil.error(context.getClass().getSimpleName() + ": didn't call onPause");
        } else {
            long curTime = System.currentTimeMillis();
            // For example, with a 30000 ms timeout, a pause at 1000 and a resume at 40000 give
            // 39000 > 30000, so a new session starts; within the timeout the old session
            // continues.
            if (curTime - pauseTime > AgentConfig.getSessionTimeout(appContext)) {
                //如果应用退出后超过时间间隔没有重启，则表明会话已经结束，重新开始
                sessionStartTime = System.currentTimeMillis();
                // Moving to another day drops the in-memory builder and offsets; the saved batch
                // is still read below.
                if (!ConfigUtil.isSameDay(sessionStartTime, pauseTime)) {
                    resetBuffers();
                }
                sessionPending = true;
                //发送上一次会话的统计信息
                BatchRecord reportItem = fetchReportItem();
                if (reportItem == null) {
                    LogUtil.debug("ReportItem is null");
                } else {
                    LogUtil.debug("ReportItem is not null");
                    if (reportItem.getByteBuffer().capacity() >= maxDataSize) {
                        dataFull = true;
                    }
                }
                // Sends a report with no data but with user info; the flag is cleared only when
                // the send succeeds, so a failed send is retried on the next new session.
                if (PreferenceUtils.getBooleanWithDefault(appContext, "firstInstall", true)) {
                    LogUtil.info("First time to install,ready to send empty log");
                    if (sendReport(null)) {
                        PreferenceUtils.saveBoolean(appContext, "firstInstall", false);
                    }
                }

                // Only one of these two acts, chosen by reportPeriod; each clears everything when
                // the send succeeds, or else resets and replays the saved batch into the builder.
                checkSessionReport(reportItem);
                checkPeriodReport(reportItem);
            }
            //当收集到的数据大于等于数据上限时不再收集其他数据
            if (dataFull) {
                LogUtil.warn("the data is full,stop collecting data");
                return;
            } else {
                LogUtil.info("mAutoTrace:" + autoTrace + "----" + PreferenceUtils.PROCESS_NAME);
                if (autoTrace) {
                    onPageStart(context.getClass().getSimpleName());
                }
                resumed = true;
            }
        }
    }

    /**
     * Does nothing before a context is known.
     */
    private void clearStoredData() {
        if (appContext != null) {
            StatisticsFileStore.getInstance().deleteStatistics(appContext);
            StatisticsFileStore.getInstance().deleteUpdateEvents(appContext);
        }
    }

    /**
     * When the data is full, only the resumed flag is reset, so nothing more is written.
     */
    synchronized final void onPause(Context context) {
        if (dataFull) {
            resumed = false;
            LogUtil.warn("the data is full,stop collecting data");
            return;
        }
        // A null context means the app is going down; the page name "error" is then used, and the
        // automatic page end finds nothing to close.
        String pageName = "error";
        if (context != null) {
            appContext = context.getApplicationContext();
            pageName = context.getClass().getSimpleName();
        } else {
            LogUtil.warn("app aborts,ready to save data");
        }

        if (!resumed) {
            LogUtil.error(pageName + ":didn't call onResume");
        } else {
            // The pause time is also used as the session end time and is compared by the session
            // timeout in the next onResume.
            pauseTime = System.currentTimeMillis();
            if (autoTrace) {
                onPageEnd(pageName);
            }
            // Every pending page is written, whether closed or not; a page still open keeps the
            // sentinel end time unless the app is exiting.
            for (PageItem page : pageItems) {
                LogUtil.debug("pageName：" + page.getPageName());
                if (page.getEndTime() == -8099484176161439744L) {
                    if (exiting) {
                        page.setEndTime(pauseTime);
                        LogUtil.info(page.getPageName() + ":app aborts,ready to save data");
                    } else {
                        LogUtil.error(page.getPageName() + ":didn't call onPageEnd");
                    }
                }
                int pageOffset = builder.createString(page.getPageName());
                int pageRecordOffset = KeyValueRecord.createKeyValueRecord(builder, pageOffset,
                        page.getStartTime(), page.getEndTime());
                pageRecordOffsets.add(pageRecordOffset);
            }
            // Cleared so that each page is written into the builder only once.
            pageItems.clear();

            // In a new session, pageOffsets holds only this pause's pages. In a continuing
            // session, the last group is rebuilt from all pages so far: pages A and B at the first
            // pause and C at the second give one group with A, B and C that ends at the second
            // pause time.
            if (sessionPending) {
                pageOffsets.clear();
                pageOffsets.addAll(pageRecordOffsets);
                pageRecordOffsets.clear();
                int pageRecordGroupOffset = EventGroup.createItemsVector(builder, toIntArray(pageOffsets));
                int sessionOffset = EventGroup.createEventGroup(builder, sessionStartTime, pauseTime, pageRecordGroupOffset);
                sessionOffsets.add(sessionOffset);
                sessionPending = false;
            } else {
                if (sessionOffsets.size() > 0) {
                    sessionOffsets.remove(sessionOffsets.size() - 1);
                }
                pageOffsets.addAll(pageRecordOffsets);
                LogUtil.debug("vtables：" + pageOffsets.toString());
                pageRecordOffsets.clear();
                int pageRecordGroupOffset = EventGroup.createItemsVector(builder, toIntArray(pageOffsets));
                int sessionOffset = EventGroup.createEventGroup(builder, sessionStartTime, pauseTime, pageRecordGroupOffset);
                sessionOffsets.add(sessionOffset);
            }

            // A stored exception report is copied into this batch and its file deleted, so each
            // report is added once.
            ReportRecord reportRecord = fetchHistoryInfo();
            if (reportRecord != null) {
                int versionNameOffset = builder.createString(reportRecord.versionName());
                short versionCode = reportRecord.versionCode();
                int messageOffset = builder.createString(reportRecord.message());
                int causeOffset = builder.createString(reportRecord.cause());
                int infoItem = ReportRecord.createReportRecord(builder, reportRecord.time(),
                        versionCode, versionNameOffset, messageOffset, causeOffset);
                infoOffsets.add(infoItem);
                clearHistoryInfo();
            }
            // The batch must be finished before it is saved; a session that crossed midnight is
            // saved under its start time.
            finishBuilder();
            if (ConfigUtil.isSameDay(sessionStartTime, pauseTime)) {
                saveHistory(builder, appContext);
            } else {
                saveHistoryAt(builder, appContext, sessionStartTime);
            }
            // Once the buffer reaches the limit, collection stops and a new empty builder replaces
            // the current one.
            if (builder.dataBuffer().capacity() >= maxDataSize) {
                dataFull = true;
                builder = new FlatBufferBuilder(0);
            }
            resumed = false;
        }

    }

    /**
     * Runs onPause with the exiting flag set, so pages still open are closed at the pause time;
     * nothing happens if no resume is active.
     */
    public synchronized void onAppExit(Context context) {
        exiting = true;
        if (resumed) {
            onPause(context);
        }
        exiting = false;
    }



    /**
     * The checks run in order: app key, report enabled, diagnostic consent, network, Wi-Fi only;
     * any failed check returns false without sending. An empty JSON result also returns false.
     */
    public boolean sendReport(BatchRecord reportItem) {
        boolean isSuccess = false;
        if (!isAppKeyValid()) {
            LogUtil.error("appKey is null or appKey is wrong,check your config");
        } else if (!AgentConfig.isReportEnabled(appContext)) {
            LogUtil.info("report is disabled");
        } else if (AgentConfig.isDiagnosticRequired(appContext) && !isDiagnosticAllowed()) {
            LogUtil.info("diagnostic denied");
        } else if (!NetUtils.isNetworkAvailable(appContext)) {
            LogUtil.debug("net disable");
        } else if (AgentConfig.isWifiOnly(appContext) && !NetUtils.isWifi(appContext)) {
            LogUtil.debug("wifi only");
        } else {
            LogUtil.debug("net enable");
            long start = System.currentTimeMillis();

            String json = buildJson(reportItem);
            long end = System.currentTimeMillis();
            LogUtil.info("json 转换耗时：" + (end - start) + "ms");
            LogUtil.debug("data length:" + json.length()
                    +"\ncontent：" + json);
            if (!TextUtils.isEmpty(json)) {
                // 70000 is passed twice to DataSender.
                isSuccess = DataSender.send(appContext, json, 70000, 70000);
                appendResultLog(isSuccess);
                LogUtil.debug("report result:" + isSuccess);
            }
        }
        return isSuccess;
    }

    /**
     * Built only while logging is enabled; nothing in this class clears it, so it grows with each
     * report.
     */
    private StringBuffer debugLog;

    /**
     * Adds one entry with the formatted time, the JSON length and the counts from buildJson.
     */
    private void appendReportLog(int dataLength, int sessions, int pages, int events, int ex) {
        if (LogUtil.enabled) {
            debugLog = debugLog == null ? new StringBuffer() : debugLog;
            debugLog.append("\n");
            debugLog.append("time:");
            debugLog.append(ConfigUtil.formatTime());
            debugLog.append(",\t");
            debugLog.append("Length:");
            debugLog.append(dataLength);
            debugLog.append("\n");
            debugLog.append("session:");
            debugLog.append(sessions);
            debugLog.append(",\t");
            debugLog.append("pages:");
            debugLog.append(pages);
            debugLog.append(",\t");
            debugLog.append("events:");
            debugLog.append(events);
            debugLog.append(",\t");
            debugLog.append("ex:");
            debugLog.append(ex);
        }
    }

    private void appendResultLog(boolean success) {
        if (LogUtil.enabled) {
            debugLog = debugLog == null ? new StringBuffer() : debugLog;
            debugLog.append("\n");
            debugLog.append("result:");
            debugLog.append(success);
        }
    }

    /**
     * Returns an empty string when nothing has been logged.
     */
    public String getDebugLog() {
        return debugLog == null ? "" : debugLog.toString();
    }

    /**
     * Saves the batch under the given start time, used when a session began on another day.
     */
    private static void saveHistoryAt(FlatBufferBuilder builder, Context context, long startTime) {
        if (context == null) {
            LogUtil.info("fetchStatisticsResult,context is null");
        } else {
            LogUtil.debug("ready to save data to history file");
            StatisticsFileStore.getInstance().saveStatisticsAt(builder, context, startTime);
        }

    }

    private static void saveHistory(FlatBufferBuilder builder, Context context) {
        if (context == null) {
            LogUtil.info("fetchStatisticsResult,context is null");
        } else {
            StatisticsFileStore.getInstance().saveStatistics(builder, context);
        }
    }

    /**
     * Returns null when no context is known; otherwise whatever the file store reads back.
     */
    private static BatchRecord fetchReportItem() {
        if (appContext == null) {
            LogUtil.info("fetchStatisticsResult,context is null");
            return null;
        } else {
            return StatisticsFileStore.getInstance().readStatistics(appContext);
        }
    }

    /**
     * Reads the stored exception report that onPause copies into the batch.
     */
    private static ReportRecord fetchHistoryInfo() {
        if (appContext == null) {
            LogUtil.info("fetchStatisticsResult,context is null");
            return null;
        } else {
            return StatisticsFileStore.getInstance().loadException(appContext);
        }

    }

    private static void clearHistoryInfo() {
        if (appContext == null) {
            LogUtil.info("fetchStatisticsResult,context is null");
        } else {
            StatisticsFileStore.getInstance().deleteException(appContext);
        }
    }

    /**
     * Keeps the list order; a null list gives null, and an empty list gives an empty array.
     */
    private int[] toIntArray(List<Integer> list) {
        if (list == null)
            return null;

        int[] result = new int[list.size()];

        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i).intValue();
        }
        LogUtil.debug("List sizes：" + result.length);
        return result;
    }

    /**
     * With null data the JSON has empty "se", "ex" and "ev" arrays and "us" user info but no
     * "date". Otherwise "date" is the batch id, sessions carry their pages under "pg", and the
     * update events from the separate file are added to "ev". Any exception gives "", so
     * sendReport does not send.
     */
    public String buildJson(BatchRecord data) {
        JSONObject jsonObj = new JSONObject();
        JSONArray sessionsArray = new JSONArray();
        JSONArray exceptionsArray = new JSONArray();
        JSONArray eventsArray = new JSONArray();
        String content = "";

        if (data == null) {
            try {
                //json数据缺少日期，session、异常、event均为空
                jsonObj.put("se", sessionsArray);
                jsonObj.put("ex", exceptionsArray);
                jsonObj.put("ev", eventsArray);
                JSONObject user = new JSONObject();
                UserInfoCollector.getInstance().collect(appContext, user);
                jsonObj.put("us", user);
                content = jsonObj.toString();
                LogUtil.debug("empty content：" + content);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            try {
                jsonObj.put("date", data.batchId());

                //session
                int sessionCount = data.eventsLength();
                // Counts pages across all sessions for the report log.
                int pageCount = 0;

                for (int sessionCounter = 0; sessionCounter < sessionCount; sessionCounter++) {
                    LogUtil.debug("Sessions长度：" + data.eventsLength());
                    JSONObject sessionObj = new JSONObject();

                    sessionObj.put("s", data.events(sessionCounter).startTime());
                    sessionObj.put("e", data.events(sessionCounter).endTime());
                    JSONArray pageArray = new JSONArray();
                    //page
                    for (int itemCounter = 0; itemCounter < data.events(sessionCounter).itemsLength(); itemCounter++) {
                        pageCount++;
                        JSONObject pageObj = new JSONObject();
                        pageObj.put("n", data.events(sessionCounter).items(itemCounter).name());
                        pageObj.put("s", data.events(sessionCounter).items(itemCounter).startTime());
                        pageObj.put("e", data.events(sessionCounter).items(itemCounter).endTime());
                        pageArray.put(pageObj);
                    }
                    sessionObj.put("pg", pageArray);
                    sessionsArray.put(sessionObj);
                    LogUtil.debug("Session次数：" + (sessionCounter + 1));
                    LogUtil.debug("Session内容：" + sessionObj.toString());
                }

                jsonObj.put("se", sessionsArray);

                //exception
                int exCount = data.reportsLength();
                for (int i = 0; i < exCount; i++) {
                    JSONObject subJsonObj = new JSONObject();
                    subJsonObj.put("m", data.reports(i).message());

                    subJsonObj.put("c", data.reports(i).cause());
                    subJsonObj.put("vc", data.reports(i).versionCode());
                    subJsonObj.put("vn", data.reports(i).versionName());
                    subJsonObj.put("t", data.reports(i).time());
                    exceptionsArray.put(subJsonObj);
                }
                jsonObj.put("ex", exceptionsArray);

                //events
                int eventCount = data.recordsLength();
                for (int i = 0; i < eventCount; i++) {
                    JSONObject subJsonObj = new JSONObject();

                    subJsonObj.put("t", data.records(i).time());
                    subJsonObj.put("d", data.records(i).value());
                    subJsonObj.put("c", data.records(i).name());
                    subJsonObj.put("m", data.records(i).type());
                    String labels = data.records(i).labels();
                    // Labels equal to "" mean no params; any other value is parsed as a JSON
                    // array, and invalid JSON makes the whole result "".
                    if (!"".equals(labels)) {
                        subJsonObj.put("i", new JSONArray(labels));
                    }
                    eventsArray.put(subJsonObj);
                }

                // Update events use "n" for their count instead of "d" and add to the event count
                // in the log.
                HistoryReport historyReport = StatisticsFileStore.getInstance().loadUpdateEvents(appContext);
                if (historyReport != null) {
                    for (int i = 0; i < historyReport.eventsLength(); i++) {
                        eventCount++;
                        JSONObject subJsonObj = new JSONObject();
                        subJsonObj.put("t", historyReport.events(i).time());
                        subJsonObj.put("c", historyReport.events(i).name());
                        subJsonObj.put("n", historyReport.events(i).count());
                        subJsonObj.put("m", historyReport.events(i).type());
                        String labels = historyReport.events(i).labels();
                        if (!TextUtils.isEmpty(labels)) {
                            subJsonObj.put("i", new JSONArray(labels));
                        }
                        eventsArray.put(subJsonObj);
                    }
                }

                jsonObj.put("ev", eventsArray);
                JSONObject user = new JSONObject();

                UserInfoCollector.getInstance().collect(appContext, user);
                jsonObj.put("us", user);
                content = jsonObj.toString();
                LogUtil.info("Flat convert to json:" + content);
                appendReportLog(content.length(), sessionCount, pageCount, eventCount, exCount);
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.debug("Flat convert to json error:" + e.toString());
                content = "";
            }
        }
        return content;
    }

    /**
     * Copies each saved session into the builder: page names first, then page records, the vector,
     * and the group. A NullPointerException skips that session only.
     */
    private void recoverSessions(FlatBufferBuilder builder, BatchRecord data) {
        for (int i = 0; i < data.eventsLength(); i++) {
            try {
                EventGroup eventGroup = data.events(i);
                List<Integer> recordItemOffsets = new ArrayList<>();
                for (int pageCounter = 0; pageCounter < eventGroup.itemsLength(); pageCounter++) {
                    KeyValueRecord itemRecord = eventGroup.items(pageCounter);
                    int pageNameOffset = builder.createString(itemRecord.name());
                    recordItemOffsets.add(KeyValueRecord.createKeyValueRecord(builder, pageNameOffset, itemRecord.startTime(), itemRecord.endTime()));
                }
                int recordGroupOffset = EventGroup.createItemsVector(builder, toIntArray(recordItemOffsets));
                int sessionOffset = EventGroup.createEventGroup(builder, eventGroup.startTime(), eventGroup.endTime(), recordGroupOffset);
                sessionOffsets.add(sessionOffset);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each saved event with its time, value, name, labels and type; a NullPointerException
     * skips that event.
     */
    private void recoverEvents(FlatBufferBuilder builder, BatchRecord data) {
        for (int i = 0; i < data.recordsLength(); i++) {
            EventRecord event = data.records(i);
            try {
                int eventNameOffset = builder.createString(event.name());
                int labelsOffset = builder.createString(event.labels());
                short eventType = event.type();
                int eventOffset = EventRecord.createEventRecord(builder, event.time(),
                        event.value(), eventNameOffset, labelsOffset, eventType);
                eventOffsets.add(eventOffset);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies each saved exception report field by field; a NullPointerException skips that report.
     */
    private void recoverInfos(FlatBufferBuilder builder, BatchRecord data) {
        for (int i = 0; i < data.reportsLength(); i++) {
            try {
                ReportRecord reportRecord = data.reports(i);
                int versionNameOffset = builder.createString(reportRecord.versionName());
                short versionCode = reportRecord.versionCode();
                int messageOffset = builder.createString(reportRecord.message());
                int causeOffset = builder.createString(reportRecord.cause());
                int infoOffset = ReportRecord.createReportRecord(builder, reportRecord.time(),
                        versionCode, versionNameOffset, messageOffset, causeOffset);
                infoOffsets.add(infoOffset);
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the replayed offsets to lists that resetBuffers has just emptied, so the next
     * finishBuilder writes the saved data again with the new data.
     */
    private void recoverReportItem(FlatBufferBuilder builder, BatchRecord data) {
        if (data == null || builder == null) {
            return;
        }
        LogUtil.info("recoverReportItem");

        recoverSessions(builder, data);

        recoverEvents(builder, data);

        recoverInfos(builder, data);

    }

    /**
     * The lists and the builder are replaced together, because offsets from the old builder would
     * point at the wrong bytes in a new one.
     */
    private void resetBuffers() {
        sessionOffsets.clear();
        pageOffsets.clear();
        eventOffsets.clear();
        infoOffsets.clear();
        builder = new FlatBufferBuilder(0);
        dataFull = false;
    }

    /**
     * The app key must be non-empty and exactly 6 or 10 characters long.
     */
    private boolean isAppKeyValid() {
        boolean isValid = false;
        if (!TextUtils.isEmpty(UserInfoCollector.getInstance().getAppKey(appContext))) {
            int length = UserInfoCollector.getInstance().getAppKey(appContext).length();
            if (length == 6 || length == 10) {
                isValid = true;
            }
        }
        return isValid;
    }

    private boolean createInstallMarker() {
        boolean firstInstall = true;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String sdPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "Android";
            File path = new File(sdPath);
            if (!path.exists()) {
                path.mkdirs();
            }
            File file = new File(path, ".install");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    LogUtil.warn(e.toString());
                }
            } else {
                firstInstall = false;
            }
        }
        return firstInstall;
    }

    /**
     * The three vectors are built before startBatchRecord, because a table cannot be open while
     * they are built; the batch id is the current time, which buildJson sends as "date".
     */
    private void finishBuilder() {
        int eventsOffset = BatchRecord.createEventsVector(builder, toIntArray(sessionOffsets));
        int recordsOffset = BatchRecord.createRecordsVector(builder, toIntArray(eventOffsets));
        int reportsOffset = BatchRecord.createReportsVector(builder, toIntArray(infoOffsets));
        BatchRecord.startBatchRecord(builder);
        BatchRecord.addEvents(builder, eventsOffset);
        BatchRecord.addRecords(builder, recordsOffset);
        BatchRecord.addReports(builder, reportsOffset);
        BatchRecord.addBatchId(builder, System.currentTimeMillis());
        int batchRecordOffset = BatchRecord.endBatchRecord(builder);
        builder.finish(batchRecordOffset);
    }

    /**
     * Reads the global setting "def.diagnostic.on" with a default of 2; below API 17 the value
     * stays 2. Any value above zero allows reporting.
     */
    private boolean isDiagnosticAllowed() {
        int code = 2;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            code = Settings.Global.getInt(appContext.getContentResolver(), "def.diagnostic.on", 2);
            LogUtil.info("diagnostic code:" + code);
        }

        return code > 0;
    }


    /**
     * Reports when the gap since the last report reaches the period. For example, with a period of
     * 3600000, a last report at 1000000 and now at 4700000, the gap of 3700000 is large enough.
     * When no time is stored, the stored value is 0, so the gap is the current epoch time.
     */
    private void checkPeriodReport(BatchRecord reportItem) {
        if (reportPeriod == 0) {
            LogUtil.info("period is zero");
            return;
        }
        long lastReportTime = AgentConfig.getLastReportTime(appContext);
        if (lastReportTime == 0) {
            AgentConfig.setLastReportTime(appContext, System.currentTimeMillis());
            LogUtil.info("set lastTime:" + System.currentTimeMillis());
        }
        if (Math.abs(System.currentTimeMillis() - lastReportTime) >= reportPeriod) {
            LogUtil.info("period report");
            StatisticFlusher.getInstance().flush(appContext);
            // Without a saved batch there is nothing to send, and the builder is left unchanged.
            if (reportItem == null) {
                LogUtil.info("reportItem is null");
                return;
            }
            // Only a successful send clears the files and buffers and moves the last report time.
            if (sendReport(reportItem)) {
                clearStoredData();
                resetBuffers();
                AgentConfig.setLastReportTime(appContext, System.currentTimeMillis());
                return;
            }
        }
        // When not reporting, or when the send failed, the saved batch is replayed into a new
        // builder unless the data is full.
        if (dataFull) {
            LogUtil.warn("the data is full,stop collecting data");
            return;
        }
        resetBuffers();
        recoverReportItem(builder, reportItem);
    }

    /**
     * Used only when reportPeriod is zero; it sends the saved batch on every new session.
     */
    private void checkSessionReport(BatchRecord reportItem) {
        LogUtil.info("period:" + reportPeriod + "ms");
        if (reportPeriod != 0)
            return;
        if (reportItem != null) {
            LogUtil.info("session report");
            StatisticFlusher.getInstance().flush(appContext);
            if (sendReport(reportItem)) {
                clearStoredData();
                resetBuffers();
                return;
            }
        }
        // A missing batch or a failed send falls through to the replay step; recoverReportItem
        // ignores a null batch.
        if (dataFull) {
            LogUtil.warn("the data is full,stop collecting data");
            return;
        }
        resetBuffers();
        recoverReportItem(builder, reportItem);
    }

    /**
     * Rebuilds the update-event file with one entry per event name. Entries with other names are
     * copied. A matching entry is dropped and its count plus one goes to a new entry with the
     * current time: a stored "share" with count 2 becomes count 3 and moves to the end.
     */
    private void saveEventUpdate(Object item) {
        EventItem eventItem = (EventItem) item;
        HistoryReport updateEvent = StatisticsFileStore.getInstance().loadUpdateEvents(appContext);
        FlatBufferBuilder historyReportBuilder = new FlatBufferBuilder(0);
        int eventCount = 1;
        ArrayList<Integer> eventOffsets = new ArrayList<>();
        if (updateEvent != null) {
            for (int i = 0; i < updateEvent.eventsLength(); i++) {
                HistoryEvent event = updateEvent.events(i);
                int count = event.count();
                String name = updateEvent.events(i).name();
                if (eventItem.getEventName().equals(name)) {
                    eventCount = count + 1;
                } else {
                    int eventNameOffset = historyReportBuilder.createString(name);
                    int labelsOffset = historyReportBuilder.createString(event.labels());
                    int eventOffset = HistoryEvent.createHistoryEvent(historyReportBuilder, event.time(),
                            event.type(), event.count(), eventNameOffset, labelsOffset);
                    eventOffsets.add(eventOffset);
                }
            }
        }
        int eventNameOffset = historyReportBuilder.createString(eventItem.getEventName());
        // As in onEvent, an event without params stores an empty string for its labels.
        int labelsOffset = historyReportBuilder.createString(eventItem.getEventParamMap() == null ? ""
                : toJsonArray(eventItem.getEventParamMap()).toString());
        int eventOffset = HistoryEvent.createHistoryEvent(historyReportBuilder, System.currentTimeMillis(),
                eventItem.getEventType(), eventCount, eventNameOffset, labelsOffset);
        eventOffsets.add(eventOffset);
        int eventsOffset = HistoryReport.createEventsVector(historyReportBuilder, toIntArray(eventOffsets));
        HistoryReport.startHistoryReport(historyReportBuilder);
        HistoryReport.addEvents(historyReportBuilder, eventsOffset);
        int report = HistoryEvent.endHistoryEvent(historyReportBuilder);
        historyReportBuilder.finish(report);
        StatisticsFileStore.getInstance().saveUpdateEvents(historyReportBuilder, appContext);
        LogUtil.info("SAVE UPDATE EVENT");
    }

    /**
     * Runs each message on the worker thread.
     */
    private static class HandlerCallback implements Handler.Callback {
        /**
         * The agent whose private methods the switch calls.
         */
        private final StatisticAgent agent;

        HandlerCallback(StatisticAgent agent) {
            this.agent = agent;
        }

        /**
         * Returning false for an unknown id lets the Handler fall back to its own handleMessage.
         */
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PAGE_START:
                    agent.onPageStart((String) msg.obj);
                    break;
                case MSG_PAGE_END:
                    agent.onPageEnd((String) msg.obj);
                    break;
                case MSG_EVENT:
                    agent.onEvent(msg.obj);
                    break;
                case MSG_RESUME:
                    // The context is stored before onResume, so ContextHolder and the static
                    // helpers are ready when onResume runs.
                    setContext((Context) msg.obj);
                    agent.onResume((Context) msg.obj);
                    break;
                case MSG_PAUSE:
                    agent.onPause((Context) msg.obj);
                    break;
                case MSG_ABORT:
                    agent.onAppExit((Context) msg.obj);
                    break;
                case MSG_FLUSH:
                    // A flush is ignored until a resume has provided a context.
                    if (appContext != null) {
                        StatisticFlusher.getInstance().flush(appContext);
                    }
                    break;
                case MSG_CLEAR:
                    // Deletes the saved files first, then empties the builder and the lists.
                    agent.clearStoredData();
                    agent.resetBuffers();
                    break;
                case MSG_UPDATE:
                    agent.saveEventUpdate(msg.obj);
                    break;
                case MSG_QUIT:
                    // quitSafely still handles messages that are already due; the next sendMessage
                    // then starts a new thread through ensureWorker.
                    agent.workerThread.quitSafely();
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
