package app.compat;

import android.text.Layout;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;

/**
 * Default values for StaticLayout construction.
 */
public abstract class LayoutDefaults {
    
    /**
     * Default alignment for text layout.
     */
    public static final Layout.Alignment defaultAlignment = Layout.Alignment.ALIGN_NORMAL;

    static {
        // Reads the default text direction heuristic; the value is not kept.
        TextDirectionHeuristic defaultTextDirection = TextDirectionHeuristics.FIRSTSTRONG_LTR;
    }
}
