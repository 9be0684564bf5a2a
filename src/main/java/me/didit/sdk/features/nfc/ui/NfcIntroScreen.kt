/*
 * Renders the NFC step's intro screen: a step header, a scrollable middle with title, a video
 * preview picked by document type and country, scanning tips, any error and upload progress, and a
 * bottom button area. Error, upload, skip and reader state come from the coordinator's flows,
 * collected as Compose state, so every change recomposes the screen. A local isStarting flag keeps
 * the start button locked and loading after a tap, and two effects release it when the reader
 * stops or an error arrives. Tap, skip and enable-NFC actions are built from the coordinator and
 * these state holders. Whether the current error is NfcDisabled decides which buttons the bottom
 * area shows.
 */
package me.didit.sdk.features.nfc.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.models.DocumentType
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * NFC Introduction Screen.
 * Displays a video preview with recommendations and start scanning button.
 */
@Composable
fun NfcIntroScreen(
    coordinator: NfcCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onStartScanning: () -> Unit
) {
    // Both the State object and a delegated value are kept: the delegate is read during
    // composition, and the State object itself is handed to the start handler below.
    val currentErrorState = coordinator.currentError.collectAsState()
    val currentError by currentErrorState
    val isUploadingState = coordinator.isUploading.collectAsState()
    val isUploading by isUploadingState
    val isSkippingState = coordinator.isSkipping.collectAsState()
    val isSkipping by isSkippingState
    // The same status key drives both the status row and the button label while an upload runs.
    val uploadStatusKey by coordinator.uploadStatus.collectAsState()
    
    // Observe the NFC manager's reading state
    val isReading by coordinator.nfcManager.isReading.collectAsState()
    
    // Track if we're waiting for NFC to become ready
    val isStartingState = remember { mutableStateOf(false) }
    // The flag is held with remember, not rememberSaveable, so it resets to false whenever this
    // composable leaves and re-enters composition.
    var isStarting by isStartingState
    
    // Monitor reading state
    LaunchedEffect(isReading) {
        // The effect reruns only when isReading changes. The lock is released on a true-to-false
        // transition, for example when a reader session ends, and only while the button is locked.
        if (!isReading && isStarting) {
            // Once the reader session is stopped, unlock the button again
            isStarting = false
        }
    }
    
    // Also monitor error changes
    LaunchedEffect(currentError) {
        // Keyed on the error value, so the effect reruns on each new error. A non-null error ends
        // the starting phase, letting the user press "try again" or skip.
        if (currentError != null && isStarting) {
            isStarting = false
        }
    }
    
    // Content is laid out in a column, so the weighted middle column below takes the height left
    // over and the bottom section stays pinned beneath it.
    ScreenContainer {
        // The feature index is zero-based and the header is one-based. For example, index 0 of 3
        // features shows step 1 of 3.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose
        )
        
        // weight(1f) gives this column all the space the header and bottom section leave.
        // verticalScroll lets long text and the video scroll inside it without pushing the buttons
        // off screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
        ) {
            // Title Section
            TitleSection()
            
            // Video Preview Section
            NfcPreviewSection()
            
            // Recommendations Section
            RecommendationsSection()
            
            // Error Display (if any)
            currentError?.let { error ->
                ErrorSection(error)
            }
            
            // Upload Status
            if (isUploading) {
                // The status row is shown only while isUploading is true. The key may be null,
                // which resolveUploadStatus handles.
                UploadStatusSection(uploadStatusKey)
            }
        }
        
        // The context is read here, in composition, because the settings handler below needs it
        // and cannot read a CompositionLocal itself.
        val context = LocalContext.current
        
        // Button Section with NFC settings support
        BottomSection(
            isStarting = isStarting,
            isUploading = isUploading,
            isSkipping = isSkipping,
            uploadStatus = uploadStatusKey,
            currentError = currentError,
            allowSkip = coordinator.allowSkip,
            onButtonTap = NfcIntroScreenStartScanning(
                coordinator, onStartScanning, isStartingState, isUploadingState, isSkippingState, currentErrorState
            ),
            onSkip = NfcIntroScreenSkipNfc(coordinator),
            // Open NFC settings; the error is cleared so the next tap rechecks NFC
            onEnableNfc = NfcIntroScreenOpenNfcSettingsAndRetry(context, coordinator)
        )
    }
}


/**
 * Title and description stacked with medium spacing, both stretched to full width so text wraps
 * the same way at any length.
 */
@Composable
private fun TitleSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        Text(
            text = stringResource(R.string.nfc_intro_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
            modifier = Modifier.fillMaxWidth()
        )
        
        Text(
            text = stringResource(R.string.nfc_intro_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * Shows a tutorial video chosen once from session data, played in a platform VideoView embedded
 * through AndroidView.
 */
@Composable
private fun NfcPreviewSection() {
    val context = LocalContext.current
    
    // Determine video resource based on Country and Document Type
    val correctVideoResId = remember {
        // Detect country code from session configuration
        val contextData = DiditSdk.sessionStepData
        
        // Priority: Session country > Selected country > Expected country (fallback)
        val effectiveCountry = contextData?.country ?: DiditSdk.selectedDocumentCountry ?: contextData?.countryExpected
        
        // Uppercasing makes the match case-insensitive, so "dza" and "DZA" both select the
        // Algerian video. A null country from all three sources gives false and the generic video.
        val isAlgeria = effectiveCountry?.uppercase() == "DZA"
        
        // Check document type to select specific video
        val documentType = contextData?.documentType
        
        // Check if type is Passport, otherwise default to ID
        if (documentType == DocumentType.PASSPORT) {
            // There are four outcomes: passport with Algeria, passport otherwise, and the ID video
            // with or without Algeria. Any document type other than PASSPORT, null included, takes
            // the ID branch.
            if (isAlgeria) R.raw.nfc_passport_algeria 
            else R.raw.nfc_passport
        } else {
            // Default to ID otherwise
            if (isAlgeria) R.raw.nfc_id_algeria 
            else R.raw.nfc_id
        }
    }

    // Builds an android.resource URI from the app package and the raw resource id. Like the id, it
    // is remembered once and not rebuilt on recomposition.
    val videoUri = remember {
        Uri.parse("android.resource://${context.packageName}/${correctVideoResId}")
    }
    
    // Video Player
    AndroidView(
        factory = NfcPreviewSectionVideoViewFactory(videoUri),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.4229249f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )
    
    // Keyed on Unit, so the effect starts once when the preview enters composition and disposes
    // once when it leaves.
    DisposableEffect(Unit, effect = NfcPreviewSectionNoOpEffect)
}

/**
 * Three fixed tips, always shown in this order.
 */
@Composable
private fun RecommendationsSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        RecommendationRow(
            iconResId = R.drawable.ic_nfc_phone_case,
            text = stringResource(R.string.nfc_intro_recommendation1)
        )
        
        RecommendationRow(
            iconResId = R.drawable.ic_nfc_hand_still,
            text = stringResource(R.string.nfc_intro_recommendation2)
        )
        
        RecommendationRow(
            iconResId = R.drawable.ic_nfc_position_top,
            text = stringResource(R.string.nfc_intro_recommendation3)
        )
    }
}

/**
 * One tip line: a decorative icon followed by caption text.
 */
@Composable
private fun RecommendationRow(
    iconResId: Int,
    text: String
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Icon with fixed 24x24 size
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The icon sits in a fixed 24dp box so every tip's text starts at the same offset
            // whatever the drawable's size. contentDescription is null because the text beside it
            // carries the meaning.
            Icon(
                painter = painterResource(iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.surface1
            )
        }
        
        // Text
        Text(
            text = text,
            style = DiditTypography.smallCaption.copy(
                letterSpacing = (-0.48).sp,
                lineHeight = 19.5.sp,
            ),
            color = ThemeManager.surface1
        )
    }
}

/**
 * Red-tinted banner showing the error's localized message.
 */
@Composable
private fun ErrorSection(error: NfcError) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Color.Red.copy(alpha = 0.1f),
                RoundedCornerShape(DiditDimensions.radiusMedium)
            )
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Warning,
            contentDescription = null,
            tint = Color.Red
        )
        
        // The message comes from the error itself, given the current context, so each NfcError
        // subtype can supply its own wording.
        Text(
            text = error.getDisplayMessage(LocalContext.current),
            style = DiditTypography.body,
            color = Color.Red
        )
    }
}

/**
 * Spinner and localized status text, shown while an upload is running.
 */
@Composable
private fun UploadStatusSection(uploadStatus: String?) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                ThemeManager.onBackground.copy(alpha = 0.05f),
                RoundedCornerShape(DiditDimensions.radiusMedium)
            )
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = ThemeManager.button1,
            strokeWidth = 2.dp
        )
        
        Text(
            text = resolveUploadStatus(uploadStatus),
            style = DiditTypography.body,
            color = ThemeManager.onBackground.copy(alpha = 0.6f)
        )
    }
}

/**
 * Picks the bottom buttons from the error and the busy flags. The actions themselves are passed
 * in, so this composable only decides what is visible and enabled.
 */
@Composable
private fun BottomSection(
    isStarting: Boolean,
    isUploading: Boolean,
    isSkipping: Boolean,
    uploadStatus: String?,
    currentError: NfcError?,
    allowSkip: Boolean,
    onButtonTap: () -> Unit,
    onSkip: () -> Unit,
    onEnableNfc: () -> Unit
) {
    Column(
        modifier = Modifier.padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        ButtonSeparator()
        
        // Check if NFC is disabled
        val isNfcDisabled = currentError is NfcError.NfcDisabled
        
        // With NFC disabled, scanning cannot start, so the start button is replaced by one that
        // opens settings. Skip is offered here whenever skipping is allowed, not only after an
        // error.
        if (isNfcDisabled) {
            // Show "Enable NFC" button that opens settings
            PrimaryButton(
                text = stringResource(R.string.nfc_enable_nfc),
                onClick = onEnableNfc
            )
            
            if (allowSkip) {
                SecondaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = onSkip,
                    enabled = !isSkipping,
                    loading = isSkipping
                )
            }
        } else {
            // Normal start button
            val buttonText = when {
                // Order sets precedence: an upload in progress wins over an error. For example, if
                // isUploading is true and an error is set, the label shows the upload status, not
                // "try again".
                isUploading -> resolveUploadStatus(uploadStatus)
                currentError != null -> stringResource(R.string.nfc_try_again)
                else -> stringResource(R.string.nfc_start_scanning)
            }
            
            // Disabled while starting, uploading or skipping, so a second tap cannot start a
            // parallel action. The spinner covers only starting and uploading, because skipping
            // shows its own spinner on the skip button.
            PrimaryButton(
                text = buttonText,
                onClick = onButtonTap,
                enabled = !isStarting && !isUploading && !isSkipping,
                loading = isStarting || isUploading
            )
            
            // Skip button - shown on error if allowed
            if (allowSkip && currentError != null) {
                // In the normal branch, skip appears only after an error and only if the
                // coordinator allows it. Its button locks while a skip is in progress.
                SecondaryButton(
                    text = stringResource(R.string.nfc_skip),
                    onClick = onSkip,
                    enabled = !isSkipping,
                    loading = isSkipping
                )
            }
        }
        
        // The branding footer closes the bottom section in both branches.
        PoweredByView()
    }
}

// Maps an upload status key to its localized text
@Composable
private fun resolveUploadStatus(uploadStatus: String?): String {
    // Null and unknown keys fall through to the same "upload_processing" text as the explicit
    // branch, so any status value yields a displayable string.
    return when (uploadStatus) {
        "nfc_upload_uploading" -> stringResource(R.string.nfc_upload_uploading)
        "nfc_upload_processing" -> stringResource(R.string.nfc_upload_processing)
        "nfc_upload_success" -> stringResource(R.string.nfc_upload_success)
        "upload_processing" -> stringResource(R.string.upload_processing)
        else -> stringResource(R.string.upload_processing)
    }
}
