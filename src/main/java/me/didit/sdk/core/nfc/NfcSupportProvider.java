/*
 * Single check, isAvailable, answered against a given Android Context.
 */
package me.didit.sdk.core.nfc;

import android.content.Context;

public interface NfcSupportProvider {

	boolean isAvailable(Context context);
}
