/*
 * Declares five NFC read phases as WAITING, AUTHENTICATING, READING, SUCCESS, ERROR, so ordinal()
 * follows that order; getEntries returns the cached EnumEntries list.
 */
package me.didit.sdk.features.nfc.models;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum NfcReadPhase {
    WAITING, AUTHENTICATING, READING, SUCCESS, ERROR;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
