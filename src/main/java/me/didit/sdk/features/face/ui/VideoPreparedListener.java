package me.didit.sdk.features.face.ui;

import android.media.MediaPlayer;

/** The intro video plays muted and loops. */
public final class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer it) {
        // Set before start() so the first frame already plays silent and looping.
        it.setVolume(0f, 0f);
        it.setLooping(true);
        it.start();
    }
}
