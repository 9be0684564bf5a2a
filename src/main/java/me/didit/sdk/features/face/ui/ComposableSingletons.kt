/*
 * Holds two ready-made composable icon blocks as lambdas in a nested object, so callers can pass
 * the same instance as slot content: a labeled camera-switch icon and a back arrow, both white at
 * 23 dp.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.components.LabeledIcon

internal object ComposableSingletons {
    /**
     * Shared icon content used by PassiveFaceCaptureScreen: the camera switch icon
     * and the back arrow.
     */
    object PassiveFaceCaptureScreenKt {
        /**
         * The drawable and its label are both read from resources when composed, so the label
         * follows the app's locale.
         */
        internal var lambda_1: @Composable () -> Unit = {
            LabeledIcon(
                painterResource(id = R.drawable.ic_camera_switch),
                stringResource(R.string.camera_switch_button),
                23.dp,
                Color.White
            )
        }

        /**
         * Unlike the camera icon, this accessibility text is a fixed literal, not a string
         * resource.
         */
        internal var lambda_2: @Composable () -> Unit = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                modifier = Modifier.size(23.dp),
                tint = Color.White
            )
        }
    }
}
