/*
 * Lists three group states, ACTIVE, COMPLETED and LOCKED; getEntries returns them in that
 * declaration order.
 */
package me.didit.sdk.features.kyb.components;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum GroupState {
    ACTIVE,
    COMPLETED,
    LOCKED;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
