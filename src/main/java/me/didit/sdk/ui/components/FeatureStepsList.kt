/*
 * Shows one row per feature beside a vertical progress bar, with the bar's fill and height derived
 * from the feature count, the icon size and the row spacing. Rows at or before currentIndex are
 * marked as reached.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import me.didit.sdk.ui.flow.FeatureType
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * Vertical list of feature steps next to a vertical progress bar.
 */
@Composable
fun FeatureStepsList(
    features: List<FeatureType>,
    currentIndex: Int,
    isBig: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Progress points at the middle of the current step's slot
    val progressFraction = if (features.isEmpty()) {
        // With no features, both the fill and the bar height collapse to zero.
        0f
    } else {
        val base = 1.0f / features.size.toFloat()
        // Each feature owns an equal slot of 1/size. For example, 4 features with currentIndex 1
        // give 0.125 + 0.25 = 0.375.
        base / 2 + currentIndex * base
    }

    val iconSize = if (isBig) 24.dp else 20.dp
    val rowSpacing = if (isBig) DiditDimensions.spacingXL else DiditDimensions.spacingLG
    val progressBarHeight = if (features.isEmpty()) {
        0.dp
    } else {
        // Icon heights plus the gaps between rows, using the same rowSpacing as the Column's
        // spacedBy. For example, 3 small rows give 3×20dp plus 2 spacingLG gaps.
        val height = features.size * iconSize + maxOf(features.size - 1, 0) * rowSpacing
        height + 8.dp
    }

    Row(
        modifier = modifier
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(vertical = DiditDimensions.spacingLG),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        verticalAlignment = Alignment.Top
    ) {
        VerticalProgressBar(
            progress = progressFraction,
            height = progressBarHeight
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(rowSpacing)
        ) {
            features.forEachIndexed { index, feature ->
                FeatureStepRow(
                    feature,
                    index <= currentIndex,
                    isBig
                )
            }
        }
    }
}
