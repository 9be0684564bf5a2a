package app.compat;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.ext.SdkExtensions;
import android.security.keystore.KeyGenParameterSpec;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Helper class for Accessibility and Window APIs.
 */
public abstract class AccessibilityHelper {
    
    // ==================== Accessibility ====================
    
    /**
     * Create CollectionInfo for a single-column list.
     */
    public static AccessibilityNodeInfo.CollectionInfo createCollectionInfo(int rows) {
        // Column count is fixed at 1 and selection mode is off, so rows is the only dimension: 10
        // rows gives CollectionInfo(10, 1, false).
        return new AccessibilityNodeInfo.CollectionInfo(rows, 1, false);
    }
    
    /**
     * Create CollectionItemInfo for a list row.
     */
    public static AccessibilityNodeInfo.CollectionItemInfo createRowItemInfo(int rowIndex, boolean heading) {
        // Arguments are row index, row span 1, column 0 and column span 1, so each item fills
        // exactly one cell of the single column.
        return new AccessibilityNodeInfo.CollectionItemInfo(
            rowIndex, 1, 0, 1, heading
        );
    }
    
    /**
     * Create CollectionInfo for a single-row list.
     */
    public static AccessibilityNodeInfo.CollectionInfo createColumnCollectionInfo(int columns) {
        return new AccessibilityNodeInfo.CollectionInfo(1, columns, false);
    }
    
    /**
     * Create CollectionItemInfo for a list column.
     */
    public static AccessibilityNodeInfo.CollectionItemInfo createColumnItemInfo(int columnIndex, boolean heading) {
        // This mirrors the row form: row 0 with span 1, then the given column with span 1.
        return new AccessibilityNodeInfo.CollectionItemInfo(
            0, 1, columnIndex, 1, heading
        );
    }
    
    // ==================== BiometricPrompt ====================
    
    /**
     * Set allowed authenticators.
     */
    public static void setAllowedAuthenticators(BiometricPrompt.Builder builder, int authenticators) {
        builder.setAllowedAuthenticators(authenticators);
    }
    
    // ==================== KeyStore ====================
    
    /**
     * Require user authentication for every use, with the given authenticator types.
     */
    public static void setAuthenticationValidity(KeyGenParameterSpec.Builder builder, int authenticatorTypes) {
        // A timeout of 0 means every use of the key needs a fresh authentication. The key never
        // stays unlocked for a period.
        builder.setUserAuthenticationParameters(0, authenticatorTypes);
    }
    
    // ==================== WindowInsets Animation ====================
    
    /**
     * Clear WindowInsetsAnimationCallback.
     */
    public static void clearWindowInsetsAnimationCallback(View view) {
        // Passing null removes any callback set earlier on this view.
        view.setWindowInsetsAnimationCallback(null);
    }
    
    // ==================== SDK Extensions ====================
    
    /**
     * Get SDK extension version for API level 30.
     */
    public static int getSdkExtensionVersion() {
        // This reads the extension level for the R (API 30) SDK, not the running platform's API
        // level.
        return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R);
    }
}
