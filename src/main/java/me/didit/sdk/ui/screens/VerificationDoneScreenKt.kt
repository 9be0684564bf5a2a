/*
 * Renders the closing screen of a verification session from a SessionStatus: a logo at the top, a
 * centered status block, and a bottom section whose button invokes onDone. VerificationDoneScreen
 * stacks the three parts inside ScreenContainer. StatusIndicator picks the title and description
 * text from the status and draws ScanFrameWithIcon, which takes its icon from getIconRes and its
 * tint from the status. The text mapping and the icon mapping are separate when expressions, so
 * regrouping a status means editing both.
 */
package me.didit.sdk.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import me.didit.sdk.R
import me.didit.sdk.models.SessionStatus
import me.didit.sdk.ui.components.AppLogo
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Screen shown after the verification session completes.
 *
 * Layout (top to bottom):
 * - App logo (centered, large)
 * - Status illustration: scan frame + colored icon + status title/description
 * - Bottom: separator, "Done / Continue" button, powered-by footer
 */
@Composable
fun VerificationDoneScreen(
    status: SessionStatus,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenContainer(modifier = modifier) {
        // App logo, centered horizontally
        AppLogo(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(
                    top = DiditDimensions.spacingXL,
                ),
            height = DiditDimensions.logoHeightLarge,
        )

        // weight(1f) gives this Box all the height left after the logo and the bottom section, so
        // the status block stays centered between them on any screen size.
        Box(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) {
            // Status indicator (illustration + title + desc)
            StatusIndicator(status = status)
        }

        // onDone is passed straight through; this screen holds no state and never changes the
        // status itself.
        BottomSection(onDone = onDone)
    }
}

@Composable
private fun StatusIndicator(status: SessionStatus) {
    // Statuses fall into four text sets: approved, declined, the expired group, and pending for
    // everything else. For example, IN_REVIEW matches none of the first three branches, so it
    // shows the pending title and description.
    val (title, description) = when (status) {
        SessionStatus.APPROVED -> Pair(
            stringResource(R.string.done_approved_title),
            stringResource(R.string.done_approved_description)
        )
        SessionStatus.DECLINED -> Pair(
            stringResource(R.string.done_declined_title),
            stringResource(R.string.done_declined_description)
        )
        // ABANDONED and KYC_EXPIRED reuse the expired wording, and getIconRes also gives them the
        // close icon.
        SessionStatus.EXPIRED, SessionStatus.ABANDONED, SessionStatus.KYC_EXPIRED -> Pair(
            stringResource(R.string.done_expired_title),
            stringResource(R.string.done_expired_description)
        )
        else -> Pair(
            stringResource(R.string.done_pending_title),
            stringResource(R.string.done_pending_description)
        )
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ScanFrameWithIcon(status = status)

        Text(
            text = title,
            style = DiditTypography.title,
            color = ThemeManager.primary,
            textAlign = TextAlign.Center,
        )

        Text(
            text = description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = DiditDimensions.spacingMD)
        )
    }
}

@Composable
private fun ScanFrameWithIcon(status: SessionStatus) {
    // A single color tints both the frame and the icon, so the two always match for a given
    // status.
    val resultColor = status.resultColor
    val iconRes = getIconRes(status)

    // Box draws its children in order, so the 50dp status icon sits on top of the 100dp frame, and
    // both are centered.
    Box(
        modifier = Modifier.size(100.dp),
        contentAlignment = Alignment.Center
    ) {
        // Scan frame
        Icon(
            painter = painterResource(R.drawable.ic_scan_frame),
            contentDescription = null,
            modifier = Modifier.size(100.dp),
            tint = resultColor,
        )

        // Status icon
        Icon(
            painter = painterResource(iconRes),
            contentDescription = status.displayText,
            modifier = Modifier.size(50.dp),
            tint = resultColor,
        )
    }
}

/**
 * APPROVED gets the check mark, the declined and expired group gets the close mark, and the
 * remaining listed statuses get the clock.
 */
@DrawableRes
private fun getIconRes(status: SessionStatus): Int {
    // There is no else branch, so each status needs an explicit branch here.
    return when (status) {
        SessionStatus.APPROVED -> R.drawable.ic_check
        SessionStatus.DECLINED,
        SessionStatus.EXPIRED,
        SessionStatus.ABANDONED,
        SessionStatus.KYC_EXPIRED -> R.drawable.ic_close
        // These statuses show the clock here, and in StatusIndicator they reach the pending text
        // through its else branch.
        SessionStatus.IN_REVIEW,
        SessionStatus.PRE_REVIEW,
        SessionStatus.IN_PROGRESS,
        SessionStatus.NOT_STARTED,
        SessionStatus.RESUBMITTED,
        SessionStatus.AWAITING_USER -> R.drawable.ic_clock
    }
}

@Composable
private fun BottomSection(onDone: () -> Unit) {
    // The two padding calls add together, giving spacingLG on the left and right plus spacingLG
    // below.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = DiditDimensions.spacingLG)
            .padding(bottom = DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ButtonSeparator()

        // The button label is the same for every status, and a click only calls onDone.
        PrimaryButton(
            text = stringResource(R.string.done_continue),
            onClick = onDone
        )
        PoweredByView()
    }
}
