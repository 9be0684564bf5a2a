package me.didit.sdk.features.face.ui;

import android.view.MotionEvent;
import android.view.View;

public final class VideoTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        return FaceIntroScreenKt$VideoPreviewSection$1.onTouch(view, motionEvent);
    }
}
