/*
 * Lists the two Poa screens, SELECT and UPLOAD, with a Kotlin EnumEntries list built once from
 * values().
 */
package me.didit.sdk.features.poa;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PoaScreen {
    SELECT, UPLOAD;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
