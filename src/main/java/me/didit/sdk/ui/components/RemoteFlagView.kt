package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.SubcomposeAsyncImage
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.ui.theme.DiditColors

@Composable
private fun FlagPlaceholder(size: Dp, modifier: Modifier = Modifier) {
    // The placeholder takes the same size and circle clip as the image, so loading and error keep
    // the same footprint.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(DiditColors.gray200),
    )
}

/**
 * Remote country flag icon:
 * - [countryCode] is resolved to an image URL via [CountryUtils.getFlagUrl].
 * - Async load with a gray-200 placeholder while loading or on error.
 * - Renders at the requested [size] dp square, clipped as a circle.
 */
@Composable
fun RemoteFlagView(
    countryCode: String,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
) {
    val flagUrl = CountryUtils.getFlagUrl(countryCode)
    // The description uses the raw code as passed, not a country name.
    val contentDesc = "Flag of $countryCode"

    // Loading and error share one placeholder, so a failed load looks like one still in progress.
    SubcomposeAsyncImage(
        model = flagUrl,
        contentDescription = contentDesc,
        modifier = modifier
            .size(size)
            .clip(CircleShape),
        loading = { FlagPlaceholder(size) },
        error = { FlagPlaceholder(size) },
        contentScale = ContentScale.Crop,
    )
}
