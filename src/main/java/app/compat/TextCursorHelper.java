package app.compat;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;

import java.io.FileNotFoundException;

/**
 * Helper class for TextPaint and ContentResolver APIs.
 */
public abstract class TextCursorHelper {
    
    // ==================== TextPaint Cursor ====================
    
    /**
     * Get next text run cursor.
     */
    public static int getNextTextRunCursor(TextPaint paint, CharSequence text, 
            int end, int start) {
        // The context is 0..end and the run is LTR. start is the offset to move from, and the
        // result is the next valid cursor position after it.
        return paint.getTextRunCursor(text, 0, end, false, start, TextPaint.CURSOR_AFTER);
    }
    
    /**
     * Get previous text run cursor.
     */
    public static int getPreviousTextRunCursor(TextPaint paint, CharSequence text, 
            int end, int start) {
        // This is the same as above but moves to the valid cursor position before start.
        return paint.getTextRunCursor(text, 0, end, false, start, TextPaint.CURSOR_BEFORE);
    }
    
    // ==================== ContentResolver Typed Asset ====================
    
    /**
     * Open typed asset file descriptor for image.
     */
    public static AssetFileDescriptor openImageAssetFile(ContentResolver resolver, 
            Uri uri, Bundle opts) throws FileNotFoundException {
        // The MIME filter accepts any image type. There is no cancellation signal.
        return resolver.openTypedAssetFile(uri, "image/*", opts, null);
    }
}
