package app.compat;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.text.LineBreakConfig;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristic;
import android.text.TextPaint;
import android.text.TextUtils;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/**
 * Miscellaneous Android API helpers.
 */
public abstract class MiscApiHelper {
    
    // ==================== ImageReader ====================
    
    /**
     * Set image format to PRIVATE.
     */
    public static void setPrivateImageFormat(ImageReader.Builder builder) {
        // PRIVATE buffers cannot be read by the CPU and are only handed on to consumers such as
        // the GPU.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }
    
    /**
     * Set usage to GPU sampled image.
     */
    public static void setUsage(ImageReader.Builder builder) {
        // This usage lets images be sampled as GPU textures, which suits the PRIVATE format.
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
    
    /**
     * Set max images to 7.
     */
    public static void setMaxImages(ImageReader.Builder builder) {
        // At most 7 images can be held at once. Acquiring an eighth before closing one throws.
        builder.setMaxImages(7);
    }
    
    // ==================== PackageManager Flags ====================
    
    /**
     * Create ApplicationInfoFlags requesting meta-data.
     */
    public static PackageManager.ApplicationInfoFlags createApplicationInfoFlags() {
        // Only meta-data is requested, so other optional fields stay unfilled.
        return PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA);
    }
    
    /**
     * Create PackageInfoFlags requesting permissions.
     */
    public static PackageManager.PackageInfoFlags createPackageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
    
    /**
     * Create ResolveInfoFlags for resolving.
     */
    public static PackageManager.ResolveInfoFlags createResolveInfoFlags() {
        // 0 means no extra flags, so the default matching rules apply.
        return PackageManager.ResolveInfoFlags.of(0L);
    }
    
    // ==================== LineBreakConfig ====================
    
    /**
     * Create LineBreakConfig builder.
     */
    public static LineBreakConfig.Builder createLineBreakConfigBuilder() {
        return new LineBreakConfig.Builder();
    }

    /**
     * The config only affects layouts built from this builder afterwards.
     */
    public static void setLineBreakConfig(StaticLayout.Builder builder, LineBreakConfig config) {
        builder.setLineBreakConfig(config);
    }
    
    // ==================== BoringLayout ====================
    
    /**
     * Check if text is boring, using fallback line spacing.
     */
    public static BoringLayout.Metrics isBoring(CharSequence text, TextPaint paint, 
            TextDirectionHeuristic textDir) {
        // The result is null when the text cannot use a BoringLayout. The fallback flag must match
        // createBoringLayout, or the measured heights differ.
        return BoringLayout.isBoring(
            text, paint, textDir,
            true,  // use fallback line spacing
            null   // metrics
        );
    }
    
    /**
     * Create BoringLayout using fallback line spacing.
     */
    public static BoringLayout createBoringLayout(CharSequence text, TextPaint paint, 
            int width, Layout.Alignment alignment, BoringLayout.Metrics metrics, 
            boolean includePad, TextUtils.TruncateAt ellipsize, int ellipsizedWidth) {
        // A multiplier of 1 and an addition of 0 add no extra line spacing. The trailing true must
        // match isBoring.
        return new BoringLayout(
            text, paint, width, alignment,
            1.0f,   // spacing mult
            0.0f,   // spacing add
            metrics,
            includePad,
            ellipsize,
            ellipsizedWidth,
            true    // use fallback line spacing
        );
    }
    
    // ==================== Intent ====================
    
    /**
     * Get notification from Intent.
     */
    public static Object getNotificationExtra(Intent intent) {
        // The typed lookup returns null when the extra is missing or not a Notification.
        return intent.getParcelableExtra("notification", Notification.class);
    }
    
    /**
     * Get chosen ComponentName from Intent.
     */
    public static Object getChosenComponent(Intent intent) {
        // The result is null if no component was chosen or the value has another type.
        return intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT, ComponentName.class);
    }
    
    // ==================== Bundle (Credential) ====================
    
    /**
     * Get profile picture Uri from Bundle.
     */
    public static Object getProfilePictureUri(Bundle bundle) {
        // The key must match the producer's key exactly. The result is null if the key is absent
        // or the value is not a Uri.
        return bundle.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI", Uri.class);
    }
    
    
    // ==================== OnBackInvokedDispatcher ====================
    
    /**
     * Register back callback with default priority.
     */
    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, 
            OnBackInvokedCallback callback) {
        // Callbacks registered with a higher priority are invoked before this one.
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
