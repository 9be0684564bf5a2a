package me.didit.sdk.core.ml;

import enums.EnumEntries;

import enumfactory.EnumEntriesFactory;

import me.didit.sdk.SdkResourceIds;

public enum InstructionMessage {
	LOADING(SdkResourceIds.string.common_loading),
	PLACE_DOCUMENT(SdkResourceIds.string.instruction_place_document),
	PLACE_DOCUMENT_BACK(SdkResourceIds.string.instruction_place_document_back),
	MOVE_CLOSER(SdkResourceIds.string.instruction_move_closer),
	MOVE_AWAY(SdkResourceIds.string.instruction_move_away),
	MOVE_LEFT(SdkResourceIds.string.instruction_move_left),
	MOVE_RIGHT(SdkResourceIds.string.instruction_move_right),
	MOVE_UP(SdkResourceIds.string.instruction_move_up),
	MOVE_DOWN(SdkResourceIds.string.instruction_move_down),
	HOLD_STILL(SdkResourceIds.string.instruction_hold_still),
	BLURRY(SdkResourceIds.string.instruction_blurry),
	TOO_DARK(SdkResourceIds.string.instruction_too_dark),
	TOO_BRIGHT(SdkResourceIds.string.instruction_too_bright),
	GLARE(SdkResourceIds.string.instruction_glare),
	SCANNING(SdkResourceIds.string.instruction_scanning),
	CAPTURED(SdkResourceIds.string.instruction_captured);

	private static final EnumEntries entries = EnumEntriesFactory.create(values());

	private final int stringResId;

	InstructionMessage(int stringResId) {
		this.stringResId = stringResId;
	}

	public static EnumEntries getEntries() {
		return entries;
	}

	public final int getStringResId() {
		return stringResId;
	}
}
