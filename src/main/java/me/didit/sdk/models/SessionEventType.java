/*
 * Pairs each of twelve event type constants with a string label returned by getValue; getEntries
 * returns all of them as a cached Kotlin EnumEntries list.
 */
package me.didit.sdk.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SessionEventType {
    SESSION_CREATED("SESSION_CREATED"),
    SESSION_COMPLETED("SESSION_COMPLETED"),
    LINK_OPENED("LINK_OPENED"),
    FORM_SUBMITTED("FORM_SUBMITTED"),
    BUTTON_CLICKED("BUTTON_CLICKED"),
    FILE_UPLOADED("FILE_UPLOADED"),
    ATTEMPT_FAILED("ATTEMPT_FAILED"),
    STEP_CHANGED("STEP_CHANGED"),
    STEP_RENDERED("STEP_RENDERED"),
    NOTE_ADDED("NOTE_ADDED"),
    MANUAL_REVIEW_STARTED("MANUAL_REVIEW_STARTED"),
    LOG("LOG");

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Each label equals its constant's name, for example LOG.getValue() is "LOG", so getValue()
     * and name() agree as long as a renamed constant keeps a matching label.
     */
    private final String value;

    SessionEventType(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
