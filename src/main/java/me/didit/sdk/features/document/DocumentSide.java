package me.didit.sdk.features.document;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

public enum DocumentSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}
