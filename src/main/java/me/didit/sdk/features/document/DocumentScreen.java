/*
 * Screens of the document flow: choosing a document, scanning each side, or uploading each side.
 */
package me.didit.sdk.features.document;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

public enum DocumentScreen {
	SELECT,
	FRONT_SCAN,
	BACK_SCAN,
	UPLOAD_FRONT,
	UPLOAD_BACK;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}
