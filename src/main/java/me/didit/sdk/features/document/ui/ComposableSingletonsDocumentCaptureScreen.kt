@file:Suppress("ClassName")

package me.didit.sdk.features.document.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.LabeledIcon

/**
 * Shared composable lambdas used by the document capture screen.
 */
object `ComposableSingletons$DocumentCaptureScreenKt` {

    // Back arrow icon
    internal val lambda_1: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.common_go_back),
            tint = Color.White,
        )
    }

    // Camera switch icon
    internal val lambda_2: @Composable () -> Unit = {
        LabeledIcon(
            painterResource(R.drawable.ic_camera_switch),
            stringResource(R.string.camera_switch_button),
            23.dp,
            Color.White,
        )
    }
}
