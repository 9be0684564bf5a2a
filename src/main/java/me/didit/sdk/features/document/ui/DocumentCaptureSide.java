package me.didit.sdk.features.document.ui;

import errors.IllegalBranchException;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

import me.didit.sdk.SdkResourceIds;
import me.didit.sdk.features.document.components.DocumentSide;

public enum DocumentCaptureSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	public static EnumEntries getEntries() {
		return entries;
	}

	public final int getInstructionResId() {
		switch (this) {
			case FRONT:
				return SdkResourceIds.string.document_camera_front_instruction;
			case BACK:
				return SdkResourceIds.string.document_camera_back_instruction;
			default:
				throw new IllegalBranchException(0);
		}
	}

	public final DocumentSide getStatusSheetSide() {
		switch (this) {
			case FRONT:
				return DocumentSide.FRONT;
			case BACK:
				return DocumentSide.BACK;
			default:
				throw new IllegalBranchException(0);
		}
	}

	public final int getTitleResId() {
		switch (this) {
			case FRONT:
				return SdkResourceIds.string.document_camera_front_title;
			case BACK:
				return SdkResourceIds.string.document_camera_back_title;
			default:
				throw new IllegalBranchException(0);
		}
	}
}
