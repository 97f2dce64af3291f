/*
 * Carries one SDK event to listeners: a code and message fixed at construction, and an optional
 * Bundle that can be replaced later.
 */
package com.branoro.iot.sdk.openapi.event;

import android.os.Bundle;

/**
 * SDK事件，事件码定义见{@link MSmartEventCode}
 */
public final class MSmartEvent {

    public final int eventCode;
    private final String eventMessage;
    /**
     * Not final, because setExtraData may swap it after construction; the two-argument constructor
     * leaves it null.
     */
    private Bundle extraData;

    public MSmartEvent(int eventCode, String eventMessage) {
        this(eventCode, eventMessage, null);
    }

    public MSmartEvent(int eventCode, String eventMessage, Bundle extraData) {
        this.eventCode = eventCode;
        this.eventMessage = eventMessage;
        this.extraData = extraData;
    }

    public final int getEventCode() {
        return eventCode;
    }

    public final String getEventMessage() {
        return eventMessage;
    }

    public final Bundle getExtraData() {
        return extraData;
    }

    public final void setExtraData(Bundle extraData) {
        this.extraData = extraData;
    }

    @Override
    public String toString() {
        // The extra data is left out of this text.
        return "MSmartEvent{eventCode=" + eventCode + ", eventMessage='" + eventMessage + "'}";
    }
}
