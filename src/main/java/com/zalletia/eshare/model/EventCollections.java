/*
 * Carries one int mark, EXIT or DISCONNECTED, from SettingsActivity and MsgPassService to
 * subscribers on EventBus.
 */
package com.zalletia.eshare.model;

/** An event posted on EventBus to MainActivity. */
public class EventCollections {

    public static final int EXIT = 1;
    public static final int DISCONNECTED = 2;

    private final int eventMark;

    public EventCollections(int eventMark) {
        this.eventMark = eventMark;
    }

    public int getEventMark() {
        return eventMark;
    }
}
