/*
 * Lists the two NFC screens, INTRO and UNAVAILABLE, with a Kotlin EnumEntries list built once from
 * values().
 */
package me.didit.sdk.features.nfc;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NfcScreen {
    INTRO, UNAVAILABLE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
