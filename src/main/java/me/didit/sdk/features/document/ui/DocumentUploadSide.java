/*
 * Front or back side of an upload, mapped to the string resource ids for its title and its
 * take-photo prompt.
 */
package me.didit.sdk.features.document.ui;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import me.didit.sdk.DiditResourceIds;

public enum DocumentUploadSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}

	public final int getTakePhotoResId() {
		switch (this) {
			case FRONT:
				return DiditResourceIds.string.document_take_photo_front;
			case BACK:
				return DiditResourceIds.string.document_take_photo_back;
			// Reached only if a constant is added without a case here, which throws
			// NoWhenBranchMatchedException at call time.
			default:
				throw new NoWhenBranchMatchedException();
		}
	}

	public final int getTitleResId() {
		switch (this) {
			case FRONT:
				return DiditResourceIds.string.document_upload_front_title;
			case BACK:
				return DiditResourceIds.string.document_upload_back_title;
			default:
				throw new NoWhenBranchMatchedException();
		}
	}
}
