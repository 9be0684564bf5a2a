/*
 * Capture instructions covering loading, document placement, movement, image quality and scan
 * progress, each tied to one string resource id from DiditResourceIds. getStringResId returns that
 * id, and getEntries returns the constants as built once from values().
 */
package me.didit.sdk.core.ml;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import me.didit.sdk.DiditResourceIds;

public enum InstructionMessage {
	LOADING(DiditResourceIds.string.common_loading),
	PLACE_DOCUMENT(DiditResourceIds.string.instruction_place_document),
	PLACE_DOCUMENT_BACK(DiditResourceIds.string.instruction_place_document_back),
	MOVE_CLOSER(DiditResourceIds.string.instruction_move_closer),
	MOVE_AWAY(DiditResourceIds.string.instruction_move_away),
	MOVE_LEFT(DiditResourceIds.string.instruction_move_left),
	MOVE_RIGHT(DiditResourceIds.string.instruction_move_right),
	MOVE_UP(DiditResourceIds.string.instruction_move_up),
	MOVE_DOWN(DiditResourceIds.string.instruction_move_down),
	HOLD_STILL(DiditResourceIds.string.instruction_hold_still),
	BLURRY(DiditResourceIds.string.instruction_blurry),
	TOO_DARK(DiditResourceIds.string.instruction_too_dark),
	TOO_BRIGHT(DiditResourceIds.string.instruction_too_bright),
	GLARE(DiditResourceIds.string.instruction_glare),
	SCANNING(DiditResourceIds.string.instruction_scanning),
	CAPTURED(DiditResourceIds.string.instruction_captured);

	private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

	/**
	 * Set once from the constructor argument, so each constant keeps the same id for the life of
	 * the process.
	 */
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
