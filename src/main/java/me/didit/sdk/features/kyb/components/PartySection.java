package me.didit.sdk.features.kyb.components;

import enums.EnumEntries;

import enumsupport.EnumEntriesFactory;

public enum PartySection {
    UBO,
    SHAREHOLDER,
    REPRESENTATIVE;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
