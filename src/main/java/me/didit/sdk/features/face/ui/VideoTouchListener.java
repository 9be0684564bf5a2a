package me.didit.sdk.features.face.ui;

import android.view.MotionEvent;
import android.view.View;

/** Consumes all touch events on the intro video. */
public final class VideoTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returning true consumes the event, so views beneath never get the touch.
        return true;
    }
}
