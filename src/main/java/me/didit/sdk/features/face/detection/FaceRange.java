/*
 * Holds fixed horizontal and vertical bounds, read through getters on the single INSTANCE. The x
 * bounds are 0.5 ± 0.16, so they span 0.32.
 */
package me.didit.sdk.features.face.detection;

public final class FaceRange {

    public static final FaceRange INSTANCE = new FaceRange();
    public static final int $stable = 0;
    private static final float xMin = 0.34f;
    private static final float xMax = 0.65999997f;
    /**
     * yMin and yMax lie 0.24 either side of this centre, which is 0.5 minus 0.04.
     */
    private static final float yCenter = 0.46f;
    private static final float yMin = 0.22000001f;
    private static final float yMax = 0.7f;

    private FaceRange() {
    }

    public final float getXMax() {
        return xMax;
    }

    public final float getXMin() {
        return xMin;
    }

    public final float getYMax() {
        return yMax;
    }

    public final float getYMin() {
        return yMin;
    }

}
