package me.didit.sdk.features.face;

import enums.EnumEntries;

import enumsupport.EnumEntriesFactory;

public enum FaceScreen {
    INTRO,
    CAPTURE;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries<FaceScreen> getEntries() {
        return $ENTRIES;
    }
}
