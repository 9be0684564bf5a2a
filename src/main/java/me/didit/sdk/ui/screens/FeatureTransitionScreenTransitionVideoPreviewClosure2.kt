package me.didit.sdk.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.VideoView

/**
 * Creates a [VideoView] playing [videoUri] muted and looping, with all
 * touches consumed.
 */
internal class FeatureTransitionScreenTransitionVideoPreviewClosure2(private val videoUri: Uri) : (Context) -> VideoView {
    override fun invoke(ctx: Context): VideoView =
        VideoView(ctx).apply {
            setVideoURI(videoUri)
            setOnPreparedListener { mp ->
                mp.setVolume(0f, 0f)
                mp.isLooping = true
                mp.start()
            }
            setOnTouchListener { _, _ -> true }
        }
}
