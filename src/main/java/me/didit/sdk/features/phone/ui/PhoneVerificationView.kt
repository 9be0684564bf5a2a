/*
 * Draws the phone verification step in two modes, chosen by the coordinator's showOTPInput flag.
 * The first mode enters a number with its country and delivery channel; the second takes the
 * received code. Every displayed value is collected from the coordinator's state flows, and user
 * actions go back to it through small handler objects. The coordinator owns the flow, while this
 * view keeps only the typed code and which sheet is open. Errors show as inline text while
 * entering the number and as a dialog in code mode. The country picker and channel selector are
 * bottom sheets opened by local flags and closed through their onDismiss.
 */
package me.didit.sdk.features.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.phone.PhoneCoordinator
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.features.phone.components.channelIconRes
import me.didit.sdk.models.session.PhoneChannel
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.OTPCodeInput
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.components.ThemedRadioIndicator
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Phone verification screen: the number with its country and the delivery channel, then the OTP code.
 */
@Composable
internal fun PhoneVerificationView(
    coordinator: PhoneCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onBack: () -> Unit,
) {
    val phoneNumber by coordinator.phoneNumber.collectAsState()
    val countryCallingCode by coordinator.countryCallingCode.collectAsState()
    val countryAlpha2Code by coordinator.countryAlpha2Code.collectAsState()
    // The State object is kept alongside its value so the send button's content can be given the
    // State itself rather than a snapshot of the channel.
    val selectedChannelState = coordinator.selectedChannel.collectAsState()
    val selectedChannel by selectedChannelState
    val availableChannels by coordinator.availableChannels.collectAsState()
    val showOTPInput by coordinator.showOTPInput.collectAsState()
    val codeSize by coordinator.codeSize.collectAsState()
    // Also kept as a State, because the send button's content receives the State and not the value
    // read at this composition.
    val isSendingCodeState = coordinator.isSendingCode.collectAsState()
    val isSendingCode by isSendingCodeState
    // Handed as a State to the code-complete handler below, instead of the value read during this
    // composition.
    val isVerifyingCodeState = coordinator.isVerifyingCode.collectAsState()
    val isVerifyingCode by isVerifyingCodeState
    val errorMessage by coordinator.errorMessage.collectAsState()
    val countdown by coordinator.countdown.collectAsState()
    val canResend by coordinator.canResend.collectAsState()
    val isPhonePreFilled by coordinator.isPhonePreFilled.collectAsState()
    // The typed code is local to this view, not held in the coordinator. Handlers given this State
    // can change it outside the composable body.
    val otpCodeState = remember { mutableStateOf("") }
    var otpCode by otpCodeState
    // Visibility flags of the two bottom sheets. Each sheet's onDismiss sets its flag back to
    // false.
    val showCountryPicker = remember { mutableStateOf(false) }
    val showChannelSelector = remember { mutableStateOf(false) }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Error dialog
    if (errorMessage != null && showOTPInput) {
        // Shown only in code mode; while entering the number, the same message appears as text
        // under the field instead. Dismissing clears the typed code first, then dismisses the
        // error in the coordinator.
        SdkAlertDialog(
            onDismissRequest = {
                otpCode = ""
                coordinator.dismissError()
            },
            confirmButton = {
                TextButton(
                    onClick = PhoneVerificationViewClearCodeAndDismissError(coordinator, otpCodeState),
                    content = ComposableSingletons.`lambda-1`,
                )
            },
            title = ComposableSingletons.`lambda-2`,
            text = { Text(text = errorMessage ?: "") },
        )
    }

    if (showCountryPicker.value) {
        // Remembered inside the if, so the list is built each time the picker opens and dropped
        // when it closes. Session data with allowed channels limits the countries. Otherwise,
        // every ISO country that CountryUtils can map to a calling code is offered.
        val allowedCountryCodes = remember {
            DiditSdk.sessionStepData?.phoneAllowedChannels?.allowedCountryCodes()
                ?: Locale.getISOCountries().filter { CountryUtils.alpha2ToCallingCode(it) != null }
        }
        // Picking a country only informs the coordinator. The sheet itself closes through
        // onDismiss.
        PhoneCountryPicker(
            allowedCountryCodes = allowedCountryCodes,
            selectedAlpha2 = countryAlpha2Code,
            onSelect = { coordinator.selectCountry(it) },
            onDismiss = { showCountryPicker.value = false },
        )
    }

    if (showChannelSelector.value) {
        PhoneChannelSelector(
            channels = availableChannels,
            selected = selectedChannel,
            onSelect = { coordinator.selectChannel(it) },
            onDismiss = { showChannelSelector.value = false },
        )
    }

    ScreenContainer(
        modifier = Modifier
            .imePadding()
            .padding(horizontal = DiditDimensions.spacingXL)
            .verticalScroll(rememberScrollState()),
    ) {
        // A back action appears only in code mode. On the number form, the header offers close
        // alone.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onBack = if (showOTPInput) PhoneVerificationViewGoBackToInput(coordinator) else null,
            onClose = onClose,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // Title
        Text(
            text = stringResource(R.string.phone_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

        // Description
        val description = if (showOTPInput) {
            // The string takes two arguments in this order: the code length, then the number as
            // the coordinator formats it for display.
            stringResource(R.string.phone_description_enter_code, codeSize, coordinator.formatPhoneForDisplay())
        } else {
            stringResource(R.string.phone_description)
        }
        Text(
            text = description,
            style = DiditTypography.body,
            color = ThemeManager.secondary,
        )

        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

        // Number form. Both the field and the country trigger are disabled while a code is being
        // sent or when the number came pre-filled, so a pre-filled number and its country cannot
        // be changed here.
        if (!showOTPInput) {
            // Phone input: country trigger (flag + calling code) and the national number
            OutlinedTextField(
                value = phoneNumber,
                onValueChange = PhoneVerificationViewUpdatePhoneNumber(coordinator),
                modifier = Modifier.fillMaxWidth(),
                placeholder = ComposableSingletons.`lambda-3`,
                leadingIcon = {
                    Row(
                        modifier = Modifier
                            .padding(start = DiditDimensions.spacingMD)
                            .clip(RoundedCornerShape(ThemeManager.radiusButton))
                            .clickable(
                                enabled = !isPhonePreFilled && !isSendingCode,
                                onClick = PhoneVerificationViewShowCountryPicker(showCountryPicker),
                            ),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The flag lookup uses the lowercase alpha-2 code, so a stored "US" is
                        // requested as "us".
                        RemoteFlagView(countryCode = countryAlpha2Code.lowercase(), size = 20.dp)
                        Text(
                            text = "+$countryCallingCode",
                            style = DiditTypography.body,
                            color = ThemeManager.pillText,
                        )
                        Icon(
                            imageVector = Icons.Filled.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = ThemeManager.pillText,
                        )
                    }
                },
                singleLine = true,
                enabled = !isSendingCode && !isPhonePreFilled,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = PhoneVerificationViewHideKeyboardAndSendCode(keyboardController, coordinator),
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
            if (errorMessage != null) {
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // Inline error for the number form. In code mode, the dialog above shows the same
                // message instead.
                Text(
                    text = errorMessage ?: "",
                    style = DiditTypography.smallCaption,
                    color = Color(0xFFE53E3E),
                )
            }

            // Send Code button (channel icon + text), pushed to the bottom
            Spacer(modifier = Modifier.weight(1f))
            // While the countdown runs, the label shows the remaining time; at zero, it names the
            // chosen channel.
            val sendText = if (countdown > 0) {
                stringResource(R.string.phone_send_code_in, coordinator.formattedCountdown())
            } else {
                stringResource(R.string.phone_send_code, selectedChannel.displayName)
            }
            // Enabled only for a number the coordinator accepts, with no send in progress and no
            // countdown left. A countdown of 30 therefore keeps it disabled until it reaches 0.
            Button(
                onClick = PhoneVerificationViewSendCode(coordinator),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DiditDimensions.buttonHeight),
                enabled = coordinator.isValidPhone && !isSendingCode && countdown <= 0,
                shape = RoundedCornerShape(ThemeManager.radiusButton),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ThemeManager.button1,
                    contentColor = ThemeManager.buttonText1,
                    disabledContainerColor = ThemeManager.button1.copy(alpha = 0.5f),
                    disabledContentColor = ThemeManager.buttonText1,
                ),
            ) {
                // The content is built by a handler object that gets the live send and channel
                // States. It is then invoked with this button's RowScope as receiver.
                PhoneVerificationViewSendCodeButtonContent(sendText, isSendingCodeState, selectedChannelState)(this)
            }

            // Another delivery method, when the country offers more than one
            if (availableChannels.size > 1) {
                // The icon shows the first listed channel other than the selected one. Given the
                // size check above, it is null only when every entry equals the selected channel.
                val alternateChannel = availableChannels.firstOrNull { it != selectedChannel }
                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                // Opens the full channel list rather than switching straight to the alternate
                // channel. It is disabled while a code is being sent.
                Button(
                    onClick = PhoneVerificationViewShowChannelSelector(showChannelSelector),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(DiditDimensions.buttonHeight),
                    enabled = !isSendingCode,
                    shape = RoundedCornerShape(ThemeManager.radiusButton),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeManager.button2,
                        contentColor = ThemeManager.buttonText2,
                    ),
                ) {
                    PhoneVerificationViewAlternateChannelIcon(alternateChannel).invoke()
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                    Text(
                        text = stringResource(R.string.phone_choose_another_method),
                        style = DiditTypography.button,
                    )
                }
            }
        } else {
            // OTP layout: phone row, then OTPCodeInput
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = coordinator.formatPhoneForDisplay(),
                    style = DiditTypography.bodyMedium,
                    color = ThemeManager.onBackground,
                )
                // Edit button next to the number. Its handler receives the code State along with
                // the coordinator.
                IconButton(
                    onClick = PhoneVerificationViewEditPhoneNumber(coordinator, otpCodeState),
                    modifier = Modifier.size(24.dp),
                    content = ComposableSingletons.`lambda-4`,
                )
            }

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // onCodeChange is remembered, so the same handler instance is kept across
            // recompositions. onCodeComplete is given the verifying State rather than its current
            // value.
            OTPCodeInput(
                code = otpCode,
                onCodeChange = remember { PhoneVerificationViewUpdateOtpCode(otpCodeState) },
                codeLength = codeSize,
                onCodeComplete = PhoneVerificationViewVerifyCompletedCode(coordinator, isVerifyingCodeState),
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )

            // Resend section, pushed to the bottom
            Spacer(modifier = Modifier.weight(1f))
            // Resend is allowed only when the coordinator permits it and nothing is being sent or
            // verified. Until then, the label shows the formatted countdown.
            SecondaryButton(
                text = if (canResend) stringResource(R.string.phone_resend)
                       else stringResource(R.string.phone_resend_in, coordinator.formattedCountdown()),
                onClick = PhoneVerificationViewResendCode(coordinator, otpCodeState),
                modifier = Modifier.fillMaxWidth(),
                enabled = canResend && !isSendingCode && !isVerifyingCode,
            )

            // Verify button
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            // Manual verify is enabled once the code has exactly codeSize characters (for example,
            // 6 of 6) and no check is running. It shows its loading state while verifying.
            PrimaryButton(
                text = stringResource(R.string.phone_verify),
                onClick = PhoneVerificationViewVerifyCode(coordinator, otpCodeState),
                modifier = Modifier.fillMaxWidth(),
                enabled = otpCode.length == codeSize && !isVerifyingCode,
                loading = isVerifyingCode,
            )
        }

        // Powered-by footer
        Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))
        PoweredByView(modifier = Modifier.fillMaxWidth())

        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
    }
}

/** Bottom sheet listing the country's delivery channels; picking one selects it and closes the sheet. */
@Composable
private fun PhoneChannelSelector(
    channels: List<PhoneChannel>,
    selected: PhoneChannel,
    onSelect: (PhoneChannel) -> Unit,
    onDismiss: () -> Unit,
) {
    SdkBottomSheet(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
        ) {
            Text(
                text = stringResource(R.string.phone_select_method),
                style = DiditTypography.headline,
                color = ThemeManager.primary,
                modifier = Modifier.padding(bottom = DiditDimensions.spacingMD),
            )
            channels.forEach { channel ->
                val shape = RoundedCornerShape(ThemeManager.radiusButton)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(shape)
                        .background(ThemeManager.surface2, shape)
                        .clickable {
                            // Selection is reported before the sheet is closed, so the coordinator
                            // already holds the new channel when the view hides the sheet.
                            onSelect(channel)
                            onDismiss()
                        }
                        .padding(horizontal = DiditDimensions.spacingMD, vertical = DiditDimensions.spacingMD),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(channelIconRes(channel)),
                        contentDescription = null,
                        modifier = Modifier.size(24.dp),
                        tint = ThemeManager.pillText,
                    )
                    Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
                    Text(
                        text = channel.displayName,
                        modifier = Modifier.weight(1f),
                        style = DiditTypography.body,
                        color = ThemeManager.pillText,
                    )
                    // Marks the row whose channel equals the currently selected one.
                    ThemedRadioIndicator(isSelected = channel == selected)
                }
            }
        }
    }
}
