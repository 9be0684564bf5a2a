package me.didit.sdk.features.document.components;

import errors.IllegalBranchException;

import compose.ComposerHandle;
import compose.ComposerState;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

import resources.StringResources;

import me.didit.sdk.SdkResourceIds;

public enum DocumentSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	public static EnumEntries getEntries() {
		return entries;
	}

	public final String getLabel(ComposerHandle composerHandle, int i) {
		ComposerState composer = (ComposerState) composerHandle;
		composer.startGroup(1269413829);
		String string;
		switch (this) {
			case FRONT:
				composer.startGroup(248954288);
				string = StringResources.getString(composer,
					SdkResourceIds.string.upload_front_of_document);
				composer.endGroup(false);
				break;
			case BACK:
				composer.startGroup(248954358);
				string = StringResources.getString(composer,
					SdkResourceIds.string.upload_back_of_document);
				composer.endGroup(false);
				break;
			default:
				composer.startGroup(248951798);
				composer.endGroup(false);
				throw new IllegalBranchException(0);
		}
		composer.endGroup(false);
		return string;
	}
}
