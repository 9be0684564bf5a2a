/*
 * Renders the email verification step in two phases, switched by the coordinator's showOTPInput
 * flow: first an email field with a send-code button, then a code entry screen with resend and
 * verify buttons. All screen state except the typed code is collected from EmailCoordinator flows,
 * so each coordinator update recomposes the screen. The typed code lives only in a local
 * remembered state, and the event handlers built by the EmailVerificationView* helpers receive
 * that state holder so they can read or reset it. Errors appear as inline text in the email phase
 * and as a dialog in the code phase.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.email.EmailCoordinator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Takes the zero-based currentFeatureIndex and totalFeatures only to drive the step header, and
 * onClose is forwarded to that header unchanged.
 */
@Composable
internal fun EmailVerificationView(
    coordinator: EmailCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    // Keeps the State object as well as the delegated value, because the clear-email trailing icon
    // is given the holder itself rather than a snapshot of the text.
    val emailState = coordinator.email.collectAsState()
    val email by emailState
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    // The holder is passed to the completed-code handler, so that handler receives the state
    // object rather than the loading value read during this composition.
    val isLoadingState = coordinator.isLoading.collectAsState()
    val isLoading by isLoadingState
    val errorMessage by coordinator.errorMessage.collectAsState()
    val countdown by coordinator.countdown.collectAsState()
    val isResendAllowed by coordinator.isResendAllowed.collectAsState()
    val isEmailPreFilledState = coordinator.isEmailPreFilled.collectAsState()
    val isEmailPreFilled by isEmailPreFilledState
    // Uses remember rather than rememberSaveable, so the typed code survives recomposition but
    // starts empty again if the composable leaves composition.
    val otpCodeState = remember { mutableStateOf("") }
    var otpCode by otpCodeState
    // The current keyboard controller can be null, and it is handed as is to the Done-action
    // handler.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Error dialog
    if (errorMessage != null && showOTPInput) {
        // Shown only in the code phase; in the email phase the same error appears as red text
        // under the field instead. Dismissing outside the buttons clears the typed code before
        // clearing the error.
        SdkAlertDialog(
            onDismissRequest = {
                otpCode = ""
                coordinator.dismissError()
            },
            confirmButton = {
                TextButton(onClick = EmailVerificationViewClearCodeAndDismissError(coordinator, otpCodeState)) {
                    Text(stringResource(R.string.try_again))
                }
            },
            title = { Text(stringResource(R.string.error_title)) },
            text = { Text(text = errorMessage ?: "") },
        )
    }

    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .padding(horizontal = DiditDimensions.spacingXL)
            .verticalScroll(rememberScrollState()),
    ) {
        // Converts the zero-based index to a one-based step, for example index 0 of 3 features
        // shows step 1 of 3. A back handler is supplied only in the code phase; in the email phase
        // it is null.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onBack = if (showOTPInput) EmailVerificationViewGoBackToInput(coordinator) else null,
            onClose = onClose,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // Title
        Text(
            text = stringResource(R.string.email_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Description
        val description = if (showOTPInput) {
            stringResource(R.string.email_description_enter_code, codeSize)
        } else {
            stringResource(R.string.email_description)
        }
        Text(
            text = description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // Email phase: the field, inline error and send button are composed only while
        // showOTPInput is false.
        if (!showOTPInput) {
            // Email input
            OutlinedTextField(
                value = email,
                onValueChange = EmailVerificationViewUpdateEmail(coordinator),
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.gdv_email_hint)) },
                trailingIcon = { EmailVerificationViewClearEmailButton(emailState, isEmailPreFilledState, coordinator)() },
                singleLine = true,
                enabled = !isLoading && !isEmailPreFilled,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = EmailVerificationViewHideKeyboardAndSendCode(keyboardController, coordinator),
                ),
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ThemeManager.pillText,
                    unfocusedTextColor = ThemeManager.pillText,
                    disabledTextColor = ThemeManager.pillText.copy(alpha = 0.5f),
                    focusedContainerColor = ThemeManager.surface2,
                    unfocusedContainerColor = ThemeManager.surface2,
                    disabledContainerColor = ThemeManager.surface2,
                    cursorColor = ThemeManager.button1,
                    focusedBorderColor = ThemeManager.surface2,
                    unfocusedBorderColor = ThemeManager.surface2,
                    disabledBorderColor = ThemeManager.surface2,
                ),
            )

            // Error text
            if (errorMessage != null && !showOTPInput) {
                // The inline error is placed below the email field, separated by a small spacer.
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                Text(
                    text = errorMessage ?: "",
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            // Send Code button, pushed to the bottom
            Spacer(modifier = Modifier.weight(1f))
            PrimaryButton(
                text = when {
                    // The loading label takes precedence over the countdown, so a running
                    // countdown only shows in the label once loading has ended.
                    isLoading -> stringResource(R.string.email_sending_code)
                    countdown > 0 -> stringResource(R.string.email_send_code_in, coordinator.formattedCountdown())
                    else -> stringResource(R.string.email_send_code)
                },
                onClick = EmailVerificationViewSendCode(coordinator),
                modifier = Modifier.fillMaxWidth(),
                enabled = coordinator.isValidEmail() && !isLoading && countdown <= 0,
                loading = isLoading,
            )

        } else {
            // OTP layout: email row, then OTPCodeInput
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Code phase: the address the code was sent to is shown with an edit button, whose
                // handler also receives the code state holder.
                Text(
                    text = email,
                    style = DiditTypography.bodyMedium,
                    color = ThemeManager.onBackground,
                )
                IconButton(
                    onClick = EmailVerificationViewEditEmail(coordinator, otpCodeState),
                    modifier = Modifier.size(24.dp),
                ) {
                    Icon(imageVector = Icons.Default.Edit, contentDescription = null)
                }
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // The change handler is remembered once, which works because it captures only
            // otpCodeState, a holder that stays the same across recompositions. The completed-code
            // handler is given the isLoadingState holder rather than a loading value.
            OTPCodeInput(
                code = otpCode,
                onCodeChange = remember { EmailVerificationViewUpdateOtpCode(otpCodeState) },
                codeLength = codeSize,
                onCodeComplete = EmailVerificationViewVerifyCompletedCode(coordinator, isLoadingState),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                alphanumeric = DiditSdk.sessionStepData?.emailAlphanumericCode == true,
            )

            // Resend section, pushed to the bottom
            Spacer(modifier = Modifier.weight(1f))
            // The label switches to the formatted countdown while resending is not allowed. The
            // button also stays disabled during loading, even when resending is allowed.
            SecondaryButton(
                text = if (isResendAllowed) stringResource(R.string.email_resend)
                       else stringResource(R.string.email_resend_in, coordinator.formattedCountdown()),
                onClick = EmailVerificationViewResendCode(coordinator, otpCodeState),
                modifier = Modifier.fillMaxWidth(),
                enabled = isResendAllowed && !isLoading,
            )

            // Verify button
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // The verify button is enabled only when the typed code has exactly codeSize
            // characters and nothing is loading, so 5 of 6 characters keeps it disabled.
            PrimaryButton(
                text = stringResource(R.string.email_verify),
                onClick = EmailVerificationViewVerifyCode(coordinator, otpCodeState),
                modifier = Modifier.fillMaxWidth(),
                enabled = otpCode.length == codeSize && !isLoading,
                loading = isLoading,
            )
        }

        // Powered-by footer
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        // The footer and the final spacer are composed below both phases, so they show on both
        // screens.
        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
    }
}
