package me.didit.sdk.features.document.components;

import kotlin.NoWhenBranchMatchedException;

import compose.ComposerHandle;
import compose.ComposerState;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import resources.StringResources;

import me.didit.sdk.DiditResourceIds;

public enum DocumentSide {
	FRONT,
	BACK;

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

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
					DiditResourceIds.string.upload_front_of_document);
				composer.endGroup(false);
				break;
			case BACK:
				composer.startGroup(248954358);
				string = StringResources.getString(composer,
					DiditResourceIds.string.upload_back_of_document);
				composer.endGroup(false);
				break;
			default:
				composer.startGroup(248951798);
				composer.endGroup(false);
				throw new NoWhenBranchMatchedException();
		}
		composer.endGroup(false);
		return string;
	}
}
