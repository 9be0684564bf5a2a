/*
 * Shows the pending associated parties of a business verification, read from the coordinator's
 * session step data, and sorts them into beneficial owners, shareholders and other
 * representatives. The main composable reads the list once, filters it three ways, and shows
 * either an empty-state card or one labelled section per non-empty group. Each section draws a
 * PendingPartyRow per party, and that row's callback copies the party's verification link to the
 * clipboard and confirms it with a toast. The header icon stacks a drawn outline with a round
 * badge in its corner.
 */
package me.didit.sdk.features.kyb.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.PendingPartyRow
import me.didit.sdk.models.kyb.KeyPeoplePending
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Roles are lowercased before the lookup, so "UBO" and "Ubo" both match; a null role never matches
 * either set.
 */
private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")

@Composable
fun AssociatedPartiesScreen(
    coordinator: KybCoordinator,
    @Suppress("UNUSED_PARAMETER") currentStep: Int,
    @Suppress("UNUSED_PARAMETER") totalSteps: Int,
    @Suppress("UNUSED_PARAMETER") onClose: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Read only once, since remember has no key; data the coordinator changes later is not shown
    // while the screen stays in composition.
    val sessionData = remember { coordinator.getSessionStepData() }
    // A null session or a null list both become an empty list, which leads to the empty-state
    // card.
    val allPending = sessionData?.keyPeoplePending.orEmpty()

    // Categorize by role
    val beneficialOwners = remember(allPending) {
        // Only the role decides this group, so a company whose role is "ubo" is listed here and
        // again among shareholders.
        allPending.filter { it.role?.lowercase() in UBO_ROLES }
    }
    val shareholders = remember(allPending) {
        // Any company entity counts as a shareholder whatever its role, e.g. role "director" with
        // entityType "company" lands here and not among representatives.
        allPending.filter { it.role?.lowercase() in SHAREHOLDER_ROLES || it.entityType == "company" }
    }
    val representatives = remember(allPending) {
        // This group is the exact complement of the two groups above, so a party with a null role
        // that is not a company ends up here.
        allPending.filter {
            it.role?.lowercase() !in UBO_ROLES &&
                it.role?.lowercase() !in SHAREHOLDER_ROLES &&
                it.entityType != "company"
        }
    }

    // Because the three filters together cover every party, this is true exactly when allPending
    // is non-empty.
    val hasParties = beneficialOwners.isNotEmpty() || shareholders.isNotEmpty() || representatives.isNotEmpty()

    ScreenContainer(
        modifier = Modifier.fillMaxSize(),
    ) {
        // The weight lets the scrolling area take the height left over, which keeps PoweredByView
        // fixed below it instead of scrolling away.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps the content at 448dp; the outer column's centred alignment keeps it in the
            // middle on wide screens.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 448.dp)
                    .padding(horizontal = DiditDimensions.spacingXL),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(DiditDimensions.spacingXXL))

                // Awaiting users icon
                AwaitingUsersIcon()

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.kyb_parties_title),
                    modifier = Modifier.fillMaxWidth(),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(DiditDimensions.spacingMD))

                Text(
                    text = stringResource(R.string.kyb_parties_description),
                    modifier = Modifier.fillMaxWidth(),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                    textAlign = TextAlign.Center,
                )

                Spacer(Modifier.height(DiditDimensions.spacingXL))

                // With no parties the three section headers are replaced by a single message card.
                if (!hasParties) {
                    EmptyPartiesCard()
                } else {
                    // Sections always appear in this order, and a group with no members gets no
                    // header at all.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
                    ) {
                        // Beneficial Owners (UBO)
                        if (beneficialOwners.isNotEmpty()) {
                            PartyGroupSection(
                                label = stringResource(R.string.kyb_parties_beneficial_owners),
                                parties = beneficialOwners,
                                context = context,
                            )
                        }
                        // Shareholders
                        if (shareholders.isNotEmpty()) {
                            PartyGroupSection(
                                label = stringResource(R.string.kyb_parties_shareholders),
                                parties = shareholders,
                                context = context,
                            )
                        }
                        // Other Representatives
                        if (representatives.isNotEmpty()) {
                            PartyGroupSection(
                                label = stringResource(R.string.kyb_parties_representatives),
                                parties = representatives,
                                context = context,
                            )
                        }
                    }
                }

                Spacer(Modifier.height(DiditDimensions.spacingLG))

                Text(
                    text = stringResource(R.string.kyb_parties_auto_advance_note),
                    style = DiditTypography.smallCaption,
                    color = ThemeManager.surface1,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = DiditDimensions.spacingLG),
                )
            }
        }

        // Outside the scrolling column, so it always stays visible at the bottom.
        PoweredByView(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    bottom = DiditDimensions.spacingLG,
                    top = DiditDimensions.spacingMD,
                ),
        )
    }
}

@Composable
private fun AwaitingUsersIcon() {
    // The 60dp box is slightly larger than the 56dp outline, so the 20dp badge aligned bottom-end
    // overlaps the outline's corner.
    Box(
        modifier = Modifier.size(60.dp),
    ) {
        Canvas(
            modifier = Modifier.size(56.dp),
            onDraw = AwaitingUsersIconDrawUserOutline,
        )

        // Small badge in the bottom-end corner
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .size(20.dp)
                .clip(CircleShape)
                .background(ThemeManager.button1),
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier.size(12.dp),
                onDraw = AwaitingUsersIconDrawCheckMark,
            )
        }
    }
}

@Composable
private fun EmptyPartiesCard() {
    // Modifier order matters here: clipping comes before the background so it follows the rounded
    // corners, and padding comes last so the text sits inside the border.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .background(ThemeManager.background)
            .border(1.dp, ThemeManager.surface1.copy(alpha = 0.1f), RoundedCornerShape(ThemeManager.radiusPanel))
            .padding(DiditDimensions.spacingLG),
        contentAlignment = Alignment.Center,
    ) {
        // Uses a fixed 14sp size rather than a theme text style.
        Text(
            text = stringResource(R.string.kyb_parties_no_parties),
            fontSize = 14.sp,
            color = ThemeManager.surface1,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun PartyGroupSection(
    label: String,
    parties: List<KeyPeoplePending>,
    context: Context,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
    ) {
        // The label is uppercased here, so callers pass the normal-case string resource.
        Text(
            text = label.uppercase(),
            style = DiditTypography.smallCaption.copy(
                fontWeight = FontWeight.Bold,
                fontSize = 10.sp,
                letterSpacing = 0.5.sp,
            ),
            color = ThemeManager.surface1.copy(alpha = 0.6f),
            modifier = Modifier.padding(start = 4.dp),
        )

        // Each party gets its own row, and its callback captures that party's own link.
        parties.forEach { party ->
            PendingPartyRow(
                party,
                {
                    // A party with no verification link makes the callback do nothing, with no
                    // clipboard change and no toast.
                    party.verificationLink?.let { url ->
                        copyToClipboard(context, url)
                    }
                },
            )
        }
    }
}

/**
 * Needs a Context that can reach the clipboard service and show a toast; here it is the
 * composition's LocalContext.
 */
private fun copyToClipboard(context: Context, text: String) {
    // The cast assumes the clipboard system service is present and fails with an exception if it
    // returns null.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // "Verification Link" is the clip's user-visible label, not its content; the URL itself is the
    // plain text.
    val clip = ClipData.newPlainText("Verification Link", text)
    // Replaces whatever the clipboard held before.
    clipboard.setPrimaryClip(clip)
    // The toast is shown only after the clip is set, so the message follows a completed copy.
    Toast.makeText(
        context,
        context.getString(R.string.kyb_parties_link_copied),
        Toast.LENGTH_SHORT,
    ).show()
}
