@file:JvmName("FaceUploadManagerKt")

package me.didit.sdk.features.face

import me.didit.sdk.R

/** API feedback codes of a refused selfie, and the message shown for each. */
internal val FACE_FEEDBACK_STRINGS: Map<String, Int> = mapOf(Pair("LOW_FACE_LUMINANCE", R.string.resubmit_reason_low_face_luminance), Pair("HIGH_FACE_LUMINANCE", R.string.resubmit_reason_high_face_luminance), Pair("LOW_FACE_QUALITY", R.string.resubmit_reason_low_face_quality), Pair("HIGH_FACE_OCCLUSION", R.string.resubmit_reason_high_face_occlusion), Pair("NO_FACE_DETECTED", R.string.resubmit_reason_no_face_detected), Pair("LOW_LIVENESS_SCORE", R.string.resubmit_reason_low_liveness_score), Pair("MULTIPLE_FACES_DETECTED", R.string.resubmit_reason_multiple_faces_detected), Pair("AGE_NOT_DETECTED", R.string.resubmit_reason_age_not_detected), Pair("LOW_FACE_MATCH_SIMILARITY", R.string.resubmit_reason_low_face_match_similarity))
