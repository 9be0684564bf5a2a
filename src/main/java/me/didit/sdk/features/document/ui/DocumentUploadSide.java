package me.didit.sdk.features.document.ui;

import errors.IllegalBranchException;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

import me.didit.sdk.SdkResourceIds;

public enum DocumentUploadSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	public static EnumEntries getEntries() {
		return entries;
	}

	public final int getTakePhotoResId() {
		switch (this) {
			case FRONT:
				return SdkResourceIds.string.document_take_photo_front;
			case BACK:
				return SdkResourceIds.string.document_take_photo_back;
			default:
				throw new IllegalBranchException(0);
		}
	}

	public final int getTitleResId() {
		switch (this) {
			case FRONT:
				return SdkResourceIds.string.document_upload_front_title;
			case BACK:
				return SdkResourceIds.string.document_upload_back_title;
			default:
				throw new IllegalBranchException(0);
		}
	}
}
