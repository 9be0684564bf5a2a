/*
 * Composable content for an error toast: a full-width, nearly opaque black row holding a white
 * info icon and the current text of the shared toast state. Because the text is read from
 * toastText.value during composition, changing that state recomposes the toast with the new
 * message. Its parameter is an AnimatedVisibilityScope, the receiver type that AnimatedVisibility
 * content uses.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

internal class FaceIntroScreenErrorToast(
    private val toastText: MutableState<String>
) {

    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Modifier order matters here. The first two paddings inset the box from the screen edges
        // and the top. The background is drawn inside those insets with rounded corners. The last
        // padding spaces the content away from the backdrop's edge.
        val modifier =
            Modifier.fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingSM)
                .background(
                    Color.Black.copy(alpha = 0.9f),
                    RoundedCornerShape(DiditDimensions.radiusMedium)
                )
                .padding(DiditDimensions.spacingMD)

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon has no content description, so accessibility services announce only the
            // text; it is 20 dp and white to match the text.
            Icon(Icons.Filled.Info, null, Modifier.size(20.dp), Color.White)
            Text(
                text = toastText.value,
                color = Color.White,
                style = DiditTypography.body
            )
        }
    }
}
