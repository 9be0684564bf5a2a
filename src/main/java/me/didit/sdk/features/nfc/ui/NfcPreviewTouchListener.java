/*
 * Touch listener that forwards each event to NfcPreviewSectionVideoViewFactory.consumeTouch; its
 * boolean result tells Android whether the event was consumed.
 */
package me.didit.sdk.features.nfc.ui;

import android.view.MotionEvent;
import android.view.View;

public final class NfcPreviewTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return NfcPreviewSectionVideoViewFactory.consumeTouch(view, motionEvent);
    }
}
