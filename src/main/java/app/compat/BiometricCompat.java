/*
 * Static wrappers for building a BiometricPrompt, wrapping a Cipher for crypto-backed
 * authentication, checking an authentication result's type, and turning on fallback-font line
 * spacing for a StaticLayout builder. setNegativeButton and setNegativeButtonCompat pass the same
 * arguments to the same builder call, so either one can be used.
 */
package app.compat;

import app.biometric.NegativeButtonListener;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.text.StaticLayout;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

/**
 * Compatibility helpers for Biometric and TextLayout APIs.
 */
public abstract class BiometricCompat {
    
    // ==================== BiometricPrompt negativeButton ====================
    
    /**
     * Set negative button for BiometricPrompt.Builder.
     */
    public static void setNegativeButton(BiometricPrompt.Builder builder, 
            CharSequence text, ExecutorService executor, NegativeButtonListener listener) {
        // The listener is called on the given executor when the user taps the negative button.
        builder.setNegativeButton(text, executor, listener);
    }
    
    /**
     * Create BiometricPrompt.Builder.
     */
    public static BiometricPrompt.Builder createBiometricPromptBuilder(Context context) {
        // A new builder on each call; the caller sets the title and other options on it before
        // building.
        return new BiometricPrompt.Builder(context);
    }
    
    /**
     * Set negative button for BiometricPrompt.Builder.
     */
    public static void setNegativeButtonCompat(BiometricPrompt.Builder builder, 
            CharSequence text, ExecutorService executor, NegativeButtonListener listener) {
        builder.setNegativeButton(text, executor, listener);
    }
    
    // ==================== CryptoObject ====================
    
    /**
     * Create CryptoObject for Cipher.
     */
    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher cipher) {
        // Binds the cipher to the prompt so a successful authentication unlocks it for its next
        // encrypt or decrypt.
        return new BiometricPrompt.CryptoObject(cipher);
    }
    
    /**
     * Cast Object to AuthenticationResult.
     */
    public static void castAuthenticationResult(Object result) {
        // The cast throws ClassCastException for any other non-null type; null passes without
        // error.
        BiometricPrompt.AuthenticationResult authResult = (BiometricPrompt.AuthenticationResult) result;
    }
    
    // ==================== StaticLayout ====================
    
    /**
     * Enable useLineSpacingFromFallbacks.
     */
    public static void setUseLineSpacingFromFallbacks(StaticLayout.Builder builder) {
        // Makes line height include the ascent and descent of fallback fonts, so glyphs drawn from
        // them are not clipped.
        builder.setUseLineSpacingFromFallbacks(true);
    }
    
    /**
     * Does nothing.
     */
    public static void noOp() {
        // No-op
    }
}
