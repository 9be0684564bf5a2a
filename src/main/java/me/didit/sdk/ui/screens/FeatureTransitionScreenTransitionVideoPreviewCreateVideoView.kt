/*
 * A factory taking a Context builds a VideoView for one URI and attaches a prepared listener and a
 * touch listener to it. Its companion holds static helpers: one mutes, loops and starts a
 * MediaPlayer, and the other reports every touch as consumed.
 */
package me.didit.sdk.ui.screens

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.VideoView

/**
 * Creates a [VideoView] playing [videoUri] muted and looping, with all
 * touches consumed.
 */
internal class FeatureTransitionScreenTransitionVideoPreviewCreateVideoView(private val videoUri: Uri) : (Context) -> VideoView {
    override fun invoke(ctx: Context): VideoView =
        VideoView(ctx).apply {
            setVideoURI(videoUri)
            setOnPreparedListener(FeatureTransitionPreparedListener())
            setOnTouchListener(FeatureTransitionTouchListener())
        }

    companion object {
        @JvmStatic
        fun startMutedLoop(mp: MediaPlayer) {
            mp.setVolume(0f, 0f)
            mp.isLooping = true
            mp.start()
        }

        /**
         * Returning true tells Android the touch was handled, so it goes no further; the view and
         * the event are not examined.
         */
        @JvmStatic
        fun consumeTouch(view: View, event: MotionEvent): Boolean = true
    }
}
