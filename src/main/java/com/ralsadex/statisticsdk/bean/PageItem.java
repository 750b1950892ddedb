package com.ralsadex.statisticsdk.bean;

/**
 * One visit of a page; the end time keeps the agent's "not ended" value until the page ends.
 */
public class PageItem {
    private String pageName;
    /**
     * 0 until setStartTime() is called.
     */
    private long startTime;
    /**
     * Stays at this value until setEndTime(); checks for an unended page must compare with this
     * same constant.
     */
    private long endTime = -8099484176161439744L;

    public PageItem(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
