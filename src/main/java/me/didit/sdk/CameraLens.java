package me.didit.sdk;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

public enum CameraLens {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	public static EnumEntries getEntries() {
		return entries;
	}
}
