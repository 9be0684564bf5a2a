package me.didit.sdk.features.face.ui;

import android.media.MediaPlayer;

public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer it) {
        FaceIntroScreenKt$VideoPreviewSection$1.onPrepared(it);
    }
}
