package me.didit.sdk.features.kyb;

import enums.EnumEntries;

import enumsupport.EnumEntriesFactory;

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

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries<KybScreen> getEntries() {
        return $ENTRIES;
    }
}
