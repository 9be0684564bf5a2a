/*
 * Shows two screens after a face capture: a processing screen and a bottom sheet confirming a
 * successful upload. The processing screen draws nothing for its first two seconds, then shows a
 * spinner, a title and a status message that changes on a timer. Two coroutines start once on
 * first composition and write remembered state, and each recomposition reads that state to pick
 * the message. The sheet takes no input and holds no state.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import kotlin.random.Random

@Composable
fun BackendProcessingOverlay(
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // 1. Localized Data
    val messages = stringResource(id = R.string.face_processing_messages).split("|")
    val title = stringResource(id = R.string.face_processing_title)

    // 2. State Logic
    var ready by remember { mutableStateOf(false) }
    // order holds shuffled indices into messages and position points into order, so the text shown
    // is messages[order[position]]; with three messages and order [2, 0, 1], position 1 shows
    // messages[0].
    var order by remember { mutableStateOf(messages.indices.shuffled()) }
    var position by remember { mutableStateOf(0) }

    // 3. Lifecycle & Timers
    LaunchedEffect(Unit) {
        // Both effects are keyed on Unit, so they start once and are cancelled when the overlay
        // leaves composition; until this delay ends the screen stays blank.
        delay(2000)
        ready = true
    }

    // Rotate through the shuffled messages, reshuffling once all have been shown
    LaunchedEffect(Unit) {
        // The rotation also runs during the initial two-second wait, so the first message shown
        // need not be at position 0.
        while (true) {
            // Each message stays for either 2 or 4 seconds, chosen with equal chance on every
            // pass.
            val delayTime = if (Random.nextBoolean()) 2000L else 4000L
            delay(delayTime)
            // At the last position a fresh shuffle replaces order and position resets, so three
            // messages show as positions 0, 1, 2 and then reshuffle; with one message every tick
            // reshuffles.
            if (position >= order.size - 1) {
                order = messages.indices.shuffled()
                position = 0
            } else {
                position++
            }
        }
    }

    // This early return comes after both LaunchedEffect calls, so the timers are already
    // registered while nothing is drawn.
    if (!ready) return

    // Derived Values
    val randomIndex = order.getOrNull(position)
    // An out-of-range position falls back to index 0, and a missing message falls back to empty
    // text, so the Text below never receives null.
    val message = messages.getOrNull(randomIndex ?: 0) ?: ""

    ScreenContainer {
        FeatureStepsHeader(currentStep, totalSteps, null, onClose)

        // This spacer and the one after the content share equal weight, which centres the spinner
        // and text vertically between the header and the footer.
        Spacer(modifier = Modifier.weight(1f))

        // 4. Content Layout
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = DiditDimensions.spacingXL),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Loading indicator
            CircularProgressIndicator(
                modifier = Modifier.size(48.dp),
                color = ThemeManager.button1,
                strokeWidth = 4.dp
            )

            Column(
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = title,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                    style = DiditTypography.headline
                )
                Text(
                    text = message,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                    style = DiditTypography.body
                )
            }
        }

        Spacer(modifier = Modifier.weight(1f))

        PoweredByView(modifier = Modifier.padding(DiditDimensions.spacingLG))
    }
}

/**
 * A fixed confirmation with no parameters, callbacks or close control of its own.
 */
@Composable
fun FaceCapturedSheet() {
    // An 80% black backdrop covers the whole screen behind the sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.8f))
    ) {
        // The sheet is anchored to the bottom with rounded top corners, and navigationBarsPadding
        // keeps its content above the system navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                .background(Color(0xFF2C2C2E).copy(alpha = 0.98f))
                .navigationBarsPadding()
                .padding(DiditDimensions.spacingXL),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(ThemeManager.button1),
                contentAlignment = Alignment.Center
            ) {
                // A null contentDescription marks the check icon as decorative; the text below
                // carries the meaning.
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = Color.White
                )
            }

            Text(
                text = stringResource(id = R.string.face_upload_success),
                color = Color.White,
                style = DiditTypography.headline
            )

        }
    }

}
