package me.didit.sdk.features.document.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography

/**
 * Single instruction row with icon and text
 *
 * @param iconResId Drawable resource ID for the instruction icon
 * @param text Instruction text to display
 * @param modifier Modifier for external styling
 */
@Composable
private fun CameraInstructionRow(
    iconResId: Int,
    text: String,
    modifier: Modifier = Modifier,
) {
    // Vertical centering keeps the 20dp icon aligned with the caption text when the text line is
    // taller or shorter than the icon.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is decorative (null description) because the text next to it carries the
        // meaning for screen readers. White is fixed and ignores theme colors.
        Icon(
            painter = painterResource(id = iconResId),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.White
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
        Text(
            text = text,
            style = DiditTypography.caption,
            color = Color.White
        )
    }
}

/**
 * Camera instructions section
 *
 * Displays the document camera recommendations, each as an icon and text row,
 * centered horizontally.
 *
 * @param modifier Modifier for external styling
 */
@Composable
fun CameraInstructionsSection(
    modifier: Modifier = Modifier
) {
    // The outer Row centers the whole column as one block. The column then centers each row within
    // the width of the widest row.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Center
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Rows appear in this order, each pairing one icon with the matching recommendation
            // string (1 to 3).
            CameraInstructionRow(
                iconResId = R.drawable.ic_sun_max,
                text = stringResource(id = R.string.document_camera_recommendation_1)
            )
            CameraInstructionRow(
                iconResId = R.drawable.ic_eye,
                text = stringResource(id = R.string.document_camera_recommendation_2)
            )
            CameraInstructionRow(
                iconResId = R.drawable.ic_nosign,
                text = stringResource(id = R.string.document_camera_recommendation_3)
            )
        }
    }
}
