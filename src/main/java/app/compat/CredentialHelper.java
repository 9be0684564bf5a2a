/*
 * Static wrappers for the CredentialManager APIs: clearing credential state, adding options to a
 * get-credential request, and setting create-request flags. It also creates a grapheme-cluster
 * SegmentFinder and casts objects to SegmentFinder. The create-request setters return the builder
 * so calls can be chained.
 */
package app.compat;

import android.credentials.ClearCredentialStateRequest;
import android.credentials.CreateCredentialRequest;
import android.credentials.CredentialManager;
import android.credentials.CredentialOption;
import android.credentials.GetCredentialRequest;
import android.os.Bundle;
import android.os.OutcomeReceiver;
import android.text.GraphemeClusterSegmentFinder;
import android.text.SegmentFinder;
import android.text.TextPaint;

import java.util.concurrent.ExecutorService;

/**
 * Helper class for credential and text segment APIs.
 */
public abstract class CredentialHelper {
    
    /**
     * Clear credential state.
     */
    public static void clearCredentialState(CredentialManager manager, 
            ClearCredentialStateRequest request, ExecutorService executor, 
            OutcomeReceiver callback) {
        // The null argument is the cancellation signal, so this clear cannot be cancelled; the
        // outcome goes to the callback on the executor.
        manager.clearCredentialState(request, null, executor, callback);
    }
    
    /**
     * Create a ClearCredentialStateRequest.
     */
    public static ClearCredentialStateRequest createClearCredentialRequest(Bundle data) {
        // The bundle carries the request data given to credential providers.
        return new ClearCredentialStateRequest(data);
    }
    
    /**
     * Add a credential option to GetCredentialRequest.
     */
    public static void addCredentialOption(GetCredentialRequest.Builder builder, 
            CredentialOption option) {
        // Each call adds one more option; the request offers all added options.
        builder.addCredentialOption(option);
    }
    
    /**
     * Always send app info to the provider.
     */
    public static CreateCredentialRequest.Builder setAlwaysSendAppInfo(CreateCredentialRequest.Builder builder) {
        // Lets the provider receive the calling app's info on every create request.
        return builder.setAlwaysSendAppInfoToProvider(true);
    }
    
    /**
     * Mark the system provider as not required.
     */
    public static CreateCredentialRequest.Builder setSystemProviderRequired(CreateCredentialRequest.Builder builder) {
        // With false, the request does not require the system credential provider to be available.
        return builder.setIsSystemProviderRequired(false);
    }
    
    /**
     * Create a GraphemeClusterSegmentFinder.
     */
    public static GraphemeClusterSegmentFinder createGraphemeSegmentFinder(CharSequence text, TextPaint paint) {
        // The paint is used to find the grapheme cluster boundaries in the text.
        return new GraphemeClusterSegmentFinder(text, paint);
    }
    
    /**
     * Cast to SegmentFinder.
     */
    public static SegmentFinder asSegmentFinder(Object finder) {
        // Throws ClassCastException if the object is not a SegmentFinder.
        return (SegmentFinder) finder;
    }
    
    /**
     * Does nothing.
     */
    public static void noOp() { }
    
    /**
     * Does nothing.
     */
    public static void doNothing() { }
}
