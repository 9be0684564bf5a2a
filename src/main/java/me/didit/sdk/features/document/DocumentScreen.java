package me.didit.sdk.features.document;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

public enum DocumentScreen {
	SELECT,
	FRONT_SCAN,
	BACK_SCAN,
	UPLOAD_FRONT,
	UPLOAD_BACK;

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}
