/*
 * MediaPlayer prepared callback that hands the ready player to
 * NfcPreviewSectionVideoViewFactory.muteAndLoop and does nothing else.
 */
package me.didit.sdk.features.nfc.ui;

import android.media.MediaPlayer;

public final class NfcPreviewPreparedListener implements MediaPlayer.OnPreparedListener {
    @Override
    public final void onPrepared(MediaPlayer mp) {
        NfcPreviewSectionVideoViewFactory.muteAndLoop(mp);
    }
}
