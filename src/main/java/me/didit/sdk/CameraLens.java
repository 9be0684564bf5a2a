/*
 * Two camera lens choices, front and back, plus their entries built once from values().
 */
package me.didit.sdk;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum CameraLens {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}
