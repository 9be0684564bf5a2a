/*
 * Lists the prompts shown during face capture, and pairs each one with an Android string resource
 * id. Callers turn a constant into text through getStringRes. getEntries returns the constants in
 * declaration order.
 */
package me.didit.sdk.features.face.models;

import kotlin.enums.EnumEntries;

import kotlin.enums.EnumEntriesKt;

import me.didit.sdk.R;

public enum FaceInstruction {
    PLACE_HEAD(R.string.face_instruction_place_head),
    MOVE_CLOSER(R.string.face_instruction_move_closer),
    HOLD_ON(R.string.face_instruction_hold_on),
    RECOGNISED(R.string.face_instruction_recognised),
    FACE_CAMERA(R.string.face_instruction_face_camera),
    PLACE_HEAD_PHOTO(R.string.face_instruction_place_head_photo);

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Set once by the constructor from the R.string id given with each constant, and never changed
     * after.
     */
    private final int stringRes;

    FaceInstruction(int i) {
        this.stringRes = i;
    }

    public static EnumEntries<FaceInstruction> getEntries() {
        return $ENTRIES;
    }

    public final int getStringRes() {
        return this.stringRes;
    }
}
