package app.compat;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.InputType;
import android.text.StaticLayout;
import android.view.View;
import android.view.ViewStructure;

import app.view.AutofillTarget;

/**
 * Helper class for View and Graphics APIs.
 */
public abstract class ViewApiHelper {
    
    // ==================== StaticLayout Justification ====================
    
    /**
     * Set justification mode.
     */
    public static void setJustificationMode(StaticLayout.Builder builder, int mode) {
        builder.setJustificationMode(mode);
    }
    
    // ==================== Canvas ====================
    
    /**
     * Clip out a rect from the canvas.
     */
    public static void clipOutRect(Canvas canvas, RectF rect) {
        // Later drawing skips this rect until the canvas is restored.
        canvas.clipOutRect(rect);
    }
    
    // ==================== Paint Font Variation ====================
    
    /**
     * Clear font variation settings.
     */
    public static void clearFontVariationSettings(Paint paint) {
        // null removes all variation settings from the paint.
        paint.setFontVariationSettings(null);
    }
    
    /**
     * Set font variation settings.
     */
    public static void setFontVariationSettings(Paint paint, String settings) {
        // settings uses the CSS font-variation-settings form, for example "'wght' 700".
        paint.setFontVariationSettings(settings);
    }
    
    // ==================== ViewStructure (Autofill) ====================
    
    /**
     * Set password input type.
     */
    public static void setPasswordInputType(ViewStructure structure) {
        // Both bits are needed, because the password variation only has meaning within the text
        // class.
        structure.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        );
    }
    
    /**
     * Mark view as important for autofill.
     */
    public static void markImportantForAutofill(AutofillTarget target) {
        // YES includes this view in the autofill structure.
        target.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }
    
    /**
     * Mark ViewStructure data as sensitive.
     */
    public static void setDataSensitive(ViewStructure view) {
        // This marks the values as sensitive for autofill services.
        view.setDataIsSensitive(true);
    }
}
