/*
 * Factory for AndroidView that builds a VideoView playing the given URI. It attaches a prepared
 * listener and a touch listener; the touch listener consumes every touch on the preview.
 */
package me.didit.sdk.features.face.ui

import android.content.Context
import android.net.Uri
import android.widget.VideoView

internal class VideoPreviewSectionVideoViewFactory(
    private val videoUri: Uri
) : Function1<Context, VideoView> {

    override fun invoke(ctx: Context): VideoView {
        val videoView =
            VideoView(ctx).apply {
                setVideoURI(videoUri)
                setOnPreparedListener(VideoPreparedListener())
                // Consume all touch events on the preview
                setOnTouchListener(VideoTouchListener())
            }
        return videoView
    }
}
