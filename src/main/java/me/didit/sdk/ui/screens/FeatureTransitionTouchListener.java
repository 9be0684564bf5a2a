/*
 * Sends every touch on the view to
 * FeatureTransitionScreenTransitionVideoPreviewCreateVideoView.consumeTouch and returns its
 * boolean, which Android reads as whether the event was consumed.
 */
package me.didit.sdk.ui.screens;

import android.view.MotionEvent;
import android.view.View;

public final class FeatureTransitionTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return FeatureTransitionScreenTransitionVideoPreviewCreateVideoView.consumeTouch(view, motionEvent);
    }
}
