/*
 * Holds fixed float thresholds, ranges and an offset as public compile-time constants. The X and Y
 * ranges equal the spans of FaceRange's bounds: 0.66 - 0.34 = 0.32 and 0.70 - 0.22 = 0.48.
 */
package me.didit.sdk.features.face.detection;

public final class FaceConfig {

    public static final FaceConfig INSTANCE = new FaceConfig();
    public static final int $stable = 0;
    public static final float THRESHOLD_PERCENT_AREA = 0.09f;
    public static final float THRESHOLD_SCORE = 0.85f;
    public static final float ACCEPTABLE_X_RANGE = 0.32f;
    public static final float ACCEPTABLE_Y_RANGE = 0.48f;
    public static final float VERTICAL_OFFSET = 0.04f;

    private FaceConfig() {
    }
}
