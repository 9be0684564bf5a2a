package me.didit.sdk.features.face;

import core.Pair;

import collections.MapFactory;

import java.util.Map;

import me.didit.sdk.R;

public final class FaceUploadManagerKt {
    static final Map<String, Integer> FACE_FEEDBACK_STRINGS = MapFactory.mapOf(new Pair("LOW_FACE_LUMINANCE", R.string.resubmit_reason_low_face_luminance), new Pair("HIGH_FACE_LUMINANCE", R.string.resubmit_reason_high_face_luminance), new Pair("LOW_FACE_QUALITY", R.string.resubmit_reason_low_face_quality), new Pair("HIGH_FACE_OCCLUSION", R.string.resubmit_reason_high_face_occlusion), new Pair("NO_FACE_DETECTED", R.string.resubmit_reason_no_face_detected), new Pair("LOW_LIVENESS_SCORE", R.string.resubmit_reason_low_liveness_score), new Pair("MULTIPLE_FACES_DETECTED", R.string.resubmit_reason_multiple_faces_detected), new Pair("AGE_NOT_DETECTED", R.string.resubmit_reason_age_not_detected), new Pair("LOW_FACE_MATCH_SIMILARITY", R.string.resubmit_reason_low_face_match_similarity));
}
