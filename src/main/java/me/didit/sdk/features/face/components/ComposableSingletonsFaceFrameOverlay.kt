/*
 * Holds one stored composable lambda that draws a white, 31 dp viewfinder icon labelled "Capture"
 * for accessibility.
 */
package me.didit.sdk.features.face.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R

/**
 * As a val on an object, the lambda is created once and every reader gets that same instance.
 */
internal object ComposableSingletonsFaceFrameOverlay {
    // Viewfinder icon shown inside the face frame overlay.
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_viewfinder),
            "Capture",
            Modifier.size(31.dp),
            Color.White,
        )
    }
}
