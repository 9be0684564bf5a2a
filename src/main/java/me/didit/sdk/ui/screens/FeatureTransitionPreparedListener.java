/*
 * Once the MediaPlayer is prepared, hands it to
 * FeatureTransitionScreenTransitionVideoPreviewCreateVideoView.startMutedLoop, the only work this
 * listener does.
 */
package me.didit.sdk.ui.screens;

import android.media.MediaPlayer;

public final class FeatureTransitionPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer mp) {
        FeatureTransitionScreenTransitionVideoPreviewCreateVideoView.startMutedLoop(mp);
    }
}
