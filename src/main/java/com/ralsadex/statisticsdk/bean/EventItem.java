/*
 * Holds one custom event's name, value, type and parameter map. Its start time is stamped from the
 * wall clock when the object is built. There are no setters, so the values stay as constructed.
 */
package com.ralsadex.statisticsdk.bean;

import java.util.Map;

/**
 * One custom event as handed to the agent with MSG_EVENT or MSG_UPDATE.
 */
public class EventItem {
    private String eventName;
    private long startTime;
    private long eventValue;
    private short eventType;
    private Map<String, String> eventParamMap;

    public EventItem(String eventName, long eventValue, short eventType, Map<String, String> eventParamMap) {
        this.eventName = eventName;
        this.startTime = System.currentTimeMillis();
        this.eventValue = eventValue;
        this.eventType = eventType;
        // The map is kept as given, so changes the caller makes to it later show through.
        this.eventParamMap = eventParamMap;
    }

    public String getEventName() {
        return eventName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEventValue() {
        return eventValue;
    }

    public short getEventType() {
        return eventType;
    }

    public Map<String, String> getEventParamMap() {
        return eventParamMap;
    }
}
