package me.didit.sdk.features.nfc.ui

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView

/**
 * Builds the preview [VideoView] for the given video: muted, looping playback once prepared,
 * with all touches consumed.
 */
internal class NfcPreviewSectionVideoViewFactory(
    private val videoUri: Uri,
) : (Context) -> VideoView {
    companion object {
        /** Mutes the player, enables looping and starts playback. */
        @JvmStatic
        fun muteAndLoop(mp: MediaPlayer) {
            // Zero on both channels mutes the audio.
            mp.setVolume(0f, 0f)
            mp.isLooping = true
            // MediaPlayer.start() is only valid once the player is prepared, so this belongs in an
            // on-prepared callback.
            mp.start()
        }

        /** Returns `true` to consume every touch event. */
        @JvmStatic
        fun consumeTouch(@Suppress("UNUSED_PARAMETER") v: View, @Suppress("UNUSED_PARAMETER") e: MotionEvent): Boolean = true
    }

    /**
     * start() is never called here; playback is left to the listener set on prepare.
     */
    override fun invoke(ctx: Context): VideoView =
        VideoView(ctx).apply {
            setVideoURI(videoUri)
            setOnPreparedListener(NfcPreviewPreparedListener())
            // The touch listener is set on the view itself so touches are handled there before
            // anything else sees them.
            setOnTouchListener(NfcPreviewTouchListener())
        }
}
