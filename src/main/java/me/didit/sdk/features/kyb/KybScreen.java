/*
 * Names the nine KYB screens as plain constants with no data. getEntries returns them in
 * declaration order, from SEARCH to ASSOCIATED_PARTIES.
 */
package me.didit.sdk.features.kyb;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum KybScreen {
    SEARCH,
    RESULTS,
    CONFIRMATION,
    MANUAL_ENTRY,
    PROCESSING,
    DOCUMENTS,
    KEY_PEOPLE_CONFIRMATION,
    SENDING_LINKS,
    ASSOCIATED_PARTIES;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<KybScreen> getEntries() {
        return $ENTRIES;
    }
}
