/*
 * Front or back side of a camera capture, mapped to its title and instruction string resource ids.
 * It also maps to the matching DocumentSide from the components package, which is a different type
 * from the DocumentSide in the document package.
 */
package me.didit.sdk.features.document.ui;

import kotlin.NoWhenBranchMatchedException;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import me.didit.sdk.DiditResourceIds;
import me.didit.sdk.features.document.components.DocumentSide;

public enum DocumentCaptureSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	public static EnumEntries getEntries() {
		return entries;
	}

	public final int getInstructionResId() {
		switch (this) {
			case FRONT:
				return DiditResourceIds.string.document_camera_front_instruction;
			case BACK:
				return DiditResourceIds.string.document_camera_back_instruction;
			// Unreachable while both constants are handled; a new constant without its own case in
			// each getter would throw here.
			default:
				throw new NoWhenBranchMatchedException();
		}
	}

	public final DocumentSide getStatusSheetSide() {
		switch (this) {
			case FRONT:
				return DocumentSide.FRONT;
			case BACK:
				return DocumentSide.BACK;
			default:
				throw new NoWhenBranchMatchedException();
		}
	}

	public final int getTitleResId() {
		switch (this) {
			case FRONT:
				return DiditResourceIds.string.document_camera_front_title;
			case BACK:
				return DiditResourceIds.string.document_camera_back_title;
			default:
				throw new NoWhenBranchMatchedException();
		}
	}
}
