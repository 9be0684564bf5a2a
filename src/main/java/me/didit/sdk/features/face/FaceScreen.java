/*
 * Names the two face screens, INTRO then CAPTURE; getEntries returns them in that declaration
 * order.
 */
package me.didit.sdk.features.face;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum FaceScreen {
    INTRO,
    CAPTURE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<FaceScreen> getEntries() {
        return $ENTRIES;
    }
}
