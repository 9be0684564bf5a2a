/*
 * Renders one upload slot for a document capture and picks one of three cards from the state the
 * caller passes in. The cards are an empty tappable input card, an image thumbnail preview and a
 * file-type icon preview. The caller owns the selection and upload state and only receives events
 * back: taps on the empty card go to onTap, and the close button on either preview goes to
 * onRemove. Both preview cards share the same bordered shape and are dimmed while uploading. They
 * hide their remove button during an upload, and the allowed-types caption sits under whichever
 * card is shown.
 */
package me.didit.sdk.features.document.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

// MARK: - Upload Card

/**
 * Reusable upload card for document captures.
 */
@Composable
fun DocumentUploadCard(
    titleText: String,
    subtitleText: String,
    allowedTypesText: String,
    selectedImage: Bitmap?,
    selectedFileType: FileTypeCategory?,
    isUploading: Boolean,
    onTap: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Column stacks the chosen card above the caption, so the allowed-types text appears in
    // all three states.
    Column(
        modifier = modifier
    ) {
        // Show preview (image or file icon) or input card
        when {
            // File preview - show with icon
            selectedFileType != null && selectedFileType.shouldShowIcon -> {
                // This branch is checked first, so a file type whose shouldShowIcon is true wins
                // even when selectedImage is also non-null. A non-null type with shouldShowIcon
                // false falls through to the image check.
                PreviewCardWithIcon(
                    titleText = titleText,
                    fileType = selectedFileType,
                    isUploading = isUploading,
                    onRemove = onRemove
                )
            }
            // Image preview
            selectedImage != null -> {
                // This card is reached only when the icon branch did not apply. With selectedImage
                // null and a type that has shouldShowIcon false, the empty input card is shown
                // instead.
                PreviewCard(
                    titleText = titleText,
                    image = selectedImage,
                    isUploading = isUploading,
                    onRemove = onRemove
                )
            }
            // No file selected - show input card
            else -> {
                // Only this card receives onTap, so picking a file is possible only while nothing
                // is shown as selected. isUploading has no effect on this card.
                InputCard(
                    titleText = titleText,
                    subtitleText = subtitleText,
                    onTap = onTap
                )
            }
        }

        // Allowed types text
        Text(
            text = allowedTypesText,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingSM),
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            style = DiditTypography.smallCaption
        )
    }
}

/**
 * Input card - shown when no file is selected.
 */
@Composable
private fun InputCard(
    titleText: String,
    subtitleText: String,
    onTap: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The same shape feeds both the border and the clip, so the tap ripple stays inside the
    // rounded outline.
    val shape = RoundedCornerShape(DiditDimensions.radiusMedium)

    // The order of modifiers matters here. The border is drawn first and the clip comes before
    // clickable so the ripple is rounded. Padding comes last, so the padded area is tappable too.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.surface2,
                shape = shape,
                strokeWidth = 1.dp,
                dashLength = 6.dp,
                gapLength = 4.dp
            )
            .clip(shape)
            .clickable(onClick = onTap)
            .padding(DiditDimensions.spacingMD)
    ) {
        // The 52dp icon tile sits to the left of the title and subtitle, and both are centred
        // vertically.
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Upload icon
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2),
                contentAlignment = Alignment.Center
            ) {
                // The contentDescription is null, so accessibility services announce only the
                // title and subtitle texts beside it.
                Icon(
                    painter = painterResource(R.drawable.ic_document_upload),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = ThemeManager.pillText
                )
            }

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            Column {
                // Title
                Text(
                    text = titleText,
                    color = ThemeManager.primary,
                    style = DiditTypography.body
                )

                // Subtitle
                Text(
                    text = subtitleText,
                    color = ThemeManager.pillText.copy(alpha = 0.7f),
                    style = DiditTypography.caption
                )
            }
        }
    }
}

/**
 * Preview card for images - shown when an image is selected.
 */
@Composable
private fun PreviewCard(
    titleText: String,
    image: Bitmap,
    isUploading: Boolean,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(DiditDimensions.radiusMedium)
    // The value is 0.6 while uploading and 1.0 otherwise. It is applied to the thumbnail and to
    // both texts, so the primary text colour shows at 60% opacity during an upload.
    val contentAlpha = if (isUploading) 0.6f else 1.0f

    // Unlike the input card, this box has no clickable, so tapping the preview does nothing and
    // only the close button reacts.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.surface2,
                shape = shape,
                strokeWidth = 1.dp,
                dashLength = 6.dp,
                gapLength = 4.dp
            )
            .clip(shape)
            .padding(DiditDimensions.spacingMD)
    ) {
        // fillMaxWidth lets the weighted column push the close button to the trailing edge.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Image thumbnail
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp)),
                contentScale = ContentScale.Crop,
                alpha = contentAlpha
            )

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            // weight(1f) takes the width left after the 60dp thumbnail, the spacer and the button,
            // which keeps the button pinned at the end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                // maxLines = 1 cuts a long title to a single line, so the card keeps a fixed
                // height.
                Text(
                    text = titleText,
                    color = ThemeManager.primary.copy(alpha = contentAlpha),
                    maxLines = 1,
                    style = DiditTypography.body
                )

                // The subtitle is the fixed loaded-state string from resources. The caller's
                // subtitleText is used only by the input card.
                Text(
                    text = stringResource(R.string.document_loaded),
                    color = ThemeManager.secondary.copy(alpha = contentAlpha),
                    style = DiditTypography.caption
                )
            }

            // Remove button, hidden while uploading
            if (!isUploading) {
                // The button is removed from composition rather than disabled while uploading. The
                // weighted column then widens into the space it used.
                IconButton(
                    onClick = onRemove
                ) {
                    // The tint is a fixed black at 60% opacity. It does not come from
                    // ThemeManager, and contentAlpha does not dim it.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Remove image",
                        tint = Color.Black.copy(alpha = 0.6f),
                        modifier = Modifier.size(DiditDimensions.iconLarge)
                    )
                }
            }
        }
    }
}

/**
 * Preview card with a file type icon - shown when the selected file type uses an icon.
 */
@Composable
private fun PreviewCardWithIcon(
    titleText: String,
    fileType: FileTypeCategory,
    isUploading: Boolean,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(DiditDimensions.radiusMedium)
    // This dimming matches PreviewCard, so both previews look the same during an upload and should
    // be changed together.
    val contentAlpha = if (isUploading) 0.6f else 1.0f

    // The border, clip and padding repeat PreviewCard's modifiers. This box has no clickable
    // either.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .dashedBorder(
                color = ThemeManager.surface2,
                shape = shape,
                strokeWidth = 1.dp,
                dashLength = 6.dp,
                gapLength = 4.dp
            )
            .clip(shape)
            .padding(DiditDimensions.spacingMD)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // File type icon
            Box(
                modifier = Modifier
                    .size(60.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(ThemeManager.surface2.copy(alpha = 0.7f)),
                contentAlignment = Alignment.Center
            ) {
                // iconResId on the file type picks the drawable. Color.Unspecified keeps the
                // drawable's own colours, and contentAlpha does not dim this icon while uploading,
                // unlike the image thumbnail.
                Icon(
                    painter = painterResource(fileType.iconResId),
                    contentDescription = null,
                    modifier = Modifier.size(42.dp),
                    tint = Color.Unspecified
                )
            }

            Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))

            // As in PreviewCard, the weight keeps the close button at the end of the row whatever
            // the title length.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = titleText,
                    color = ThemeManager.primary.copy(alpha = contentAlpha),
                    maxLines = 1,
                    style = DiditTypography.body
                )

                // The same loaded-state string is used as in the image preview, so neither preview
                // says which kind of file was chosen.
                Text(
                    text = stringResource(R.string.document_loaded),
                    color = ThemeManager.secondary.copy(alpha = contentAlpha),
                    style = DiditTypography.caption
                )
            }

            // Remove button, hidden while uploading
            if (!isUploading) {
                // This button follows the same hide-while-uploading rule as the image preview, so
                // removal is blocked until isUploading turns false again.
                IconButton(
                    onClick = onRemove
                ) {
                    // Only this label differs from the image card's close button. Its size comes
                    // from DiditDimensions.iconLarge, the same as the other close icon.
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Remove file",
                        tint = Color.Black.copy(alpha = 0.6f),
                        modifier = Modifier.size(DiditDimensions.iconLarge)
                    )
                }
            }
        }
    }
}

/**
 * Applies the card border. The dash and gap lengths are currently unused,
 * so a solid border of the given width is drawn.
 */
@Composable
private fun Modifier.dashedBorder(
    color: Color,
    shape: RoundedCornerShape,
    strokeWidth: Dp,
    dashLength: Dp,
    gapLength: Dp
): Modifier = this.then(
    Modifier.border(strokeWidth, color, shape)
)
