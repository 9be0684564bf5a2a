/*
 * Renders the business-verification search results step: it reads the coordinator's search state
 * flows, polls for more results while the search is unresolved, and shows either a selectable
 * company list or an empty-state card. The selected company lives in local Compose state. That
 * state is shared by the list helper, which sets it, and the check-button handler, which reads it.
 * Manual entry and going back to search are handed to the coordinator, and the bottom of the
 * screen always shows the manual-entry link, the check button and the powered-by footer.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.models.kyb.KybCompanySearchResult
import me.didit.sdk.models.kyb.KybSearchResponse
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * FlowRow needs the experimental-layout opt-in; the optional onClose is passed to the header
 * unchanged.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SearchResultsScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    // Scope tied to this composable, handed to the check-button handler so any coroutine it starts
    // is cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()

    // Each collectAsState subscription recomposes the screen when its coordinator flow emits, so
    // the layout below always reflects the latest search, loading and error values.
    val searchResponse: KybSearchResponse? by coordinator.searchResponse.collectAsState()
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val searchQuery by coordinator.searchQuery.collectAsState()
    // Kept as a State object rather than a delegated value, so the company list helper reads the
    // current country itself instead of receiving a snapshot.
    val searchCountry = coordinator.searchCountry.collectAsState()
    // Remembered without keys, so the selection survives recompositions. The same MutableState is
    // written by the list and read by the check button.
    val selectedCompany = remember { mutableStateOf<KybCompanySearchResult?>(null) }

    // A null response yields an empty list. While unresolved, that empty list still takes the list
    // branch below, so no empty-state card appears yet.
    val companies = searchResponse?.companies ?: emptyList()
    // A null response or a null or false flag all count as unresolved. For example, a response
    // with searchResolved = null keeps polling and the pending indicator active.
    val searchResolved = searchResponse?.searchResolved == true

    // Poll for updated results until resolved (first poll has 3s delay)
    LaunchedEffect(searchResolved) {
        // The effect is keyed on the flag. When it turns true, the running loop is cancelled and
        // the relaunched effect skips polling entirely.
        if (!searchResolved) {
            delay(3000)
            var response = coordinator.pollSearchStatus()
            // Only a returned response marked resolved ends the loop. A null return counts as
            // unresolved, so polling keeps going every three seconds with no retry limit.
            while (response?.searchResolved != true) {
                delay(3000)
                response = coordinator.pollSearchStatus()
            }
        }
    }

    // The horizontal padding applies to every child, so the list, link and button share the same
    // side margins.
    ScreenContainer(
        modifier = Modifier.fillMaxSize().padding(horizontal = DiditDimensions.spacingXL)
    ) {
        // Back returns to the search form through the coordinator rather than popping navigation
        // here.
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = { coordinator.goBackToSearch() },
            onClose = onClose
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        Text(
            text = stringResource(R.string.kyb_results_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // The description is formatted with the query currently held by the coordinator, so it
        // updates if that query changes.
        Text(
            text = stringResource(R.string.kyb_results_description, searchQuery),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )

        // Pending indicator — shown while the search is not yet resolved
        if (!searchResolved) {
            // Smaller and dimmer than the main text, signalling background activity without
            // blocking the list.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Row(
                modifier = Modifier.alpha(0.8f),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = ThemeManager.surface1,
                    strokeWidth = 1.5.dp,
                )
                Text(
                    text = stringResource(R.string.kyb_results_still_searching),
                    color = ThemeManager.surface1,
                    fontSize = 11.sp,
                )
            }
        }

        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

        // Company list or empty state
        if (companies.isEmpty() && searchResolved) {
            // Reached only when the search is resolved and returned zero companies.
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.kyb_results_empty),
                    color = ThemeManager.primary,
                    style = DiditTypography.headline,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = stringResource(R.string.kyb_results_empty_description),
                    color = ThemeManager.secondary,
                    style = DiditTypography.body,
                    textAlign = TextAlign.Center,
                )
            }
            // Takes the same weight the list would, keeping the link, button and footer pinned to
            // the bottom in both branches.
            Spacer(modifier = Modifier.weight(1f))
        } else {
            // Company list
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                content = SearchResultsScreenCompanyList(
                    companies,
                    selectedCompany,
                    searchCountry,
                )
            )
        }

        // Error message
        if (errorMessage != null) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // The delegated property cannot be smart-cast after the null check, hence the non-null
            // assertion.
            Text(
                text = errorMessage!!,
                style = DiditTypography.smallCaption,
                color = Color(0xFFE53E3E)
            )
        }

        // Didn't find your company section
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // The trailing space separates the prompt from the link, and FlowRow lets the link
            // wrap under it on narrow widths.
            Text(
                text = "${stringResource(R.string.kyb_results_didnt_find)} ",
                color = ThemeManager.surface1,
                fontSize = 14.sp,
            )
            // The handler is built once per composition by the helper and invoked on each tap.
            Text(
                text = stringResource(R.string.kyb_results_manual_entry),
                modifier = Modifier.clickable(onClick = SearchResultsScreenOpenManualEntry(coordinator)),
                color = ThemeManager.button1,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                textDecoration = TextDecoration.Underline,
            )
        }

        // The check button below stays disabled while the coordinator reports loading, even when a
        // company is selected, and shows its spinner instead.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Check button, enabled once a company is selected
        PrimaryButton(
            text = stringResource(R.string.kyb_results_check_button),
            onClick = SearchResultsScreenCheckSelectedCompany(coroutineScope, selectedCompany, coordinator),
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedCompany.value != null && !isLoading,
            loading = isLoading
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))

        // Footer always shown at the end, whichever branch rendered above.
        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }
}
