package app.compat;

import android.graphics.Paint;
import android.graphics.RenderEffect;
import android.graphics.RenderNode;
import android.graphics.fonts.Font;
import android.graphics.text.PositionedGlyphs;
import android.graphics.text.TextRunShaper;
import android.view.AttachedSurfaceControl;
import android.view.RoundedCorner;
import android.view.SurfaceControl;
import android.view.WindowInsets;
import android.view.autofill.AutofillId;
import android.view.translation.TranslationRequestValue;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationRequest;
import android.view.translation.ViewTranslationResponse;

/**
 * Helper class for Render Effects and Translation APIs.
 */
public abstract class RenderTranslationHelper {
    
    // ==================== Render Effects ====================
    
    /**
     * Create a zero offset render effect.
     */
    public static RenderEffect createOffsetEffect() {
        // A zero offset leaves the content in place but still yields a non-null effect.
        return RenderEffect.createOffsetEffect(0.0f, 0.0f);
    }
    
    /**
     * Apply render effect to RenderNode.
     */
    public static void setRenderEffect(RenderNode node, RenderEffect effect) {
        node.setRenderEffect(effect);
    }
    
    // ==================== SurfaceControl ====================
    
    /**
     * Apply SurfaceControl.Transaction on draw.
     */
    public static void applyTransactionOnDraw(AttachedSurfaceControl control, 
            SurfaceControl.Transaction transaction) {
        // The transaction is applied together with the next drawn frame, so surface changes stay
        // in step with view content.
        control.applyTransactionOnDraw(transaction);
    }
    
    // ==================== Translation ====================
    
    /**
     * Set translation text in ViewTranslationRequest.
     */
    public static void setTranslationText(ViewTranslationRequest.Builder builder, 
            TranslationRequestValue value) {
        // getTranslationText reads back this same key, so the two must stay identical.
        builder.setValue("android:text", value);
    }
    
    /**
     * Create ViewTranslationRequest.Builder.
     */
    public static ViewTranslationRequest.Builder createTranslationRequestBuilder(
            AutofillId view, long sessionId) {
        return new ViewTranslationRequest.Builder(view, sessionId);
    }
    
    /**
     * Get translation text from response.
     */
    public static TranslationResponseValue getTranslationText(ViewTranslationResponse response) {
        // getValue throws IllegalArgumentException when the response has no value for this key.
        return response.getValue("android:text");
    }
    
    // ==================== WindowInsets ====================
    
    /**
     * Get bottom left rounded corner.
     */
    public static RoundedCorner getBottomLeftCorner(WindowInsets insets) {
        // The result is null when the display has no rounded corner at that position.
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
    }
    
    /**
     * Get bottom right rounded corner.
     */
    public static RoundedCorner getBottomRightCorner(WindowInsets insets) {
        return insets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
    }
    
    /**
     * Does nothing.
     */
    public static void doNothing() { }

    // ==================== Glyphs/Font Metrics ====================

    /**
     * Get first font of glyphs.
     */
    public static Font getFirstFont(PositionedGlyphs glyphs) {
        // Index 0 is the first glyph's font. An empty glyph run would throw.
        return glyphs.getFont(0);
    }

    /**
     * Create Font.Builder from existing Font.
     */
    public static Font.Builder createFontBuilder(Font font) {
        // The builder starts from this font's settings.
        return new Font.Builder(font);
    }

    /**
     * Shape space glyphs.
     */
    public static PositionedGlyphs shapeSpaceGlyphs(Paint paint) {
        // This shapes one space: both the context and the run cover 0..1, start at the origin and
        // are not RTL.
        return TextRunShaper.shapeTextRun(
                " ", 0, 1, 0, 1, 0.0f, 0.0f, false, paint);
    }

}
