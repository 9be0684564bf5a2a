/*
 * Renders the screen for a device without NFC and, when allowSkip is true, runs the skip request.
 * The skip button only sets isSkipping to true and clears skipError. The LaunchedEffect keyed on
 * that flag then posts the skip with the session token, stores the returned step data and hands
 * the next step to onComplete. On any failure, the message goes into skipError and is shown under
 * the description. isSkipping drops back to false, so the button is enabled again.
 */
package me.didit.sdk.features.nfc.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.nfc.NfcApiClient
import me.didit.sdk.features.nfc.NfcApiException
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Shown when the device has no NFC hardware. When the session allows it, the user can skip
 * the NFC step (posted to the skip endpoint); otherwise the only way on is closing.
 */
@Composable
fun NfcUnavailableScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    allowSkip: Boolean,
    onClose: (() -> Unit)? = null,
    onComplete: (Any?) -> Unit
) {
    val context = LocalContext.current
    // Drives both the request and the button. While it is true, the button is disabled and shows
    // its loading state, and the effect below sends the skip.
    val isSkipping = remember { mutableStateOf(false) }
    // Holds the last skip failure, shown in the error color under the description. It is cleared
    // again when a new skip starts.
    val skipError = remember { mutableStateOf<String?>(null) }

    // The skip button sets isSkipping; the request runs here
    LaunchedEffect(isSkipping.value) {
        // The effect also restarts when the flag returns to false after a failure. This return
        // keeps that restart from sending a second request.
        if (!isSkipping.value) return@LaunchedEffect
        try {
            // Without a token the skip is not sent. The thrown exception takes the catch path, so
            // the user sees its message as the error text.
            val sessionToken = DiditSdk.sessionToken
                ?: throw NfcApiException("No session token", 0)
            val response = NfcApiClient.skipNfc(sessionToken, context)
            // Step data is replaced only when some is already held. With none, the response is not
            // applied anywhere, and only the next step is passed on.
            DiditSdk.sessionStepData?.let { DiditSdk.updateSessionStepData(response.applyTo(it)) }
            onComplete(response.nextStepEnum)
        } catch (e: Exception) {
            SdkLogger.e("[NfcUnavailableScreen] Skip failed: ${e.message}")
            // Falls back to the generic NFC error string when the exception carries no message.
            skipError.value = e.message ?: context.getString(R.string.nfc_error_generic)
            isSkipping.value = false
        }
    }

    ScreenContainer {
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                painter = painterResource(R.drawable.ic_nfc_reader),
                contentDescription = null,
                modifier = Modifier.size(80.dp),
                tint = Color.Unspecified
            )
            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center
            )
            Text(
                text = stringResource(R.string.nfc_not_supported_description),
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center
            )
            skipError.value?.let { message ->
                Text(
                    text = message,
                    style = DiditTypography.body,
                    color = DiditColors.error,
                    textAlign = TextAlign.Center
                )
            }
        }

        Column(
            modifier = Modifier.padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
        ) {
            ButtonSeparator()
            // Without allowSkip no button is drawn. The header's close action, when one is given,
            // is then the only way off this screen.
            if (allowSkip) {
                PrimaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = NfcUnavailableScreenStartSkip(isSkipping, skipError),
                    enabled = !isSkipping.value,
                    loading = isSkipping.value
                )
            }
            PoweredByView()
        }
    }
}
