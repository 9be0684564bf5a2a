/*
 * Names three antenna positions, TOP, MIDDLE and BOTTOM, and exposes them through a Kotlin
 * EnumEntries list cached at class load.
 */
package me.didit.sdk.features.nfc.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NfcAntennaPosition {
    TOP, MIDDLE, BOTTOM;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
