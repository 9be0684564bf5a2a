/*
 * Two document sides, front and back, with entries built once from values().
 */
package me.didit.sdk.features.document;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum DocumentSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}
