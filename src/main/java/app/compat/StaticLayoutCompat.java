package app.compat;

import android.text.StaticLayout;

/**
 * Compatibility helpers for StaticLayout.
 */
public abstract class StaticLayoutCompat {
    
    /**
     * Turn off using bounds for width.
     */
    public static void clearUseBoundsForWidth(StaticLayout.Builder builder) {
        // With false, width comes from advances, not glyph bounds, so overhanging glyphs may draw
        // past the width.
        builder.setUseBoundsForWidth(false);
    }
}
