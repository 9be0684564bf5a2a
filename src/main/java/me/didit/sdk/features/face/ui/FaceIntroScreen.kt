/*
 * Renders the introduction step of the face check: a fixed step header, a scrolling body with a
 * title, a video preview from a raw resource and three tips, and a bottom primary button. The
 * button's click handler comes from FaceIntroScreenContinue, built from the permission, loading
 * and denial state holders and the permission launcher, so those holders are passed as
 * MutableState objects rather than as values. The launcher result either starts active liveness or
 * records a denial, and a denial turns the button label to try again. Coordinator error messages
 * appear as a timed toast, and two coordinator flows switch the loading state off.
 */
package me.didit.sdk.features.face.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay
import me.didit.sdk.R
import me.didit.sdk.features.face.FaceCoordinator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The step header receives currentFeatureIndex + 1, so the index is zero-based; for example, index
 * 0 of 3 shows step 1 of 3.
 */
@Composable
internal fun FaceIntroScreen(
    coordinator: FaceCoordinator,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)? = null,
    onContinue: () -> Unit
) {
    val context = LocalContext.current
    val errorToastMessage by coordinator.errorToastMessage.collectAsState()
    val scope = rememberCoroutineScope()

    // The holder is kept alongside the delegated var because FaceIntroScreenContinue needs the
    // MutableState itself to write loading from the click path.
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState

    // Checked once, on first composition, and remembered; after that only the launcher result
    // updates it.
    val hasCameraPermission = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }

    // Track if camera permission was denied (shows Try Again)
    val permissionDeniedState = remember { mutableStateOf(false) }
    var permissionDenied by permissionDeniedState
    // Resolved here during composition, because the onResult callback below is not composable and
    // cannot call stringResource.
    val permissionDeniedMessage = stringResource(R.string.face_camera_permission_denied)

    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            hasCameraPermission.value = granted
            if (granted) {
                // If permission is granted while active liveness is off, only hasCameraPermission
                // changes and the denial flag is left as it was.
                if (coordinator.isActiveLiveness) {
                    permissionDenied = false
                    coordinator.startActiveLiveness()
                }
            } else {
                // Clearing loading re-enables the button, so the user can press try again after a
                // denial.
                isLoading = false
                // Switch button to "Try Again"
                permissionDenied = true
                // Passes the localized denial text to the coordinator.
                coordinator.setPermissionDeniedError(permissionDeniedMessage)
            }
        }
    )

    // Drives the toast's AnimatedVisibility, while toastTextState holds the text it displays.
    var showErrorToast by remember { mutableStateOf(false) }
    // Kept as a holder so FaceIntroScreenErrorToast reads the current text through the state
    // object.
    val toastTextState = remember { mutableStateOf("") }
    var toastText by toastTextState

    // Error toast overlay: show any error message from coordinator
    LaunchedEffect(errorToastMessage) {
        // Copied into a local because a delegated property cannot be smart cast after the null
        // check.
        val msg = errorToastMessage
        if (msg != null) {
            toastText = msg
            isLoading = false
            // The 100 ms pause lets the new text settle before the toast slides in, and the toast
            // then stays up for about 2.8 s. A new message cancels this coroutine before
            // clearErrorToast runs, and the restarted effect shows the new text.
            delay(100)
            showErrorToast = true
            delay(2800)
            showErrorToast = false
            coordinator.clearErrorToast()
        }
    }

    // The content lambda stacks the header, the toast, the weighted scrolling body and the bottom
    // actions in that order. The body's weight(1f) makes it take the leftover height, so the
    // actions stay pinned at the bottom.
    ScreenContainer(
        content = {
            // Header stays FIXED at the top
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )

            val toastVisible = showErrorToast

            AnimatedVisibility(
                visible = toastVisible,
                enter = slideInVertically(initialOffsetY = FaceIntroScreenToastEnterOffset) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = FaceIntroScreenToastExitOffset) + fadeOut(),
                content = { FaceIntroScreenErrorToast(toastTextState)(this) }
            )

            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
            ) {
                // The body sections take no parameters and depend on no screen state.
                TitleSection()
                VideoPreviewSection()
                RecommendationsSection()
            }

            // Bottom Actions (Button + Powered By)
            Column(
                modifier = Modifier
                    .padding(DiditDimensions.spacingLG),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
            ) {
                me.didit.sdk.ui.components.ButtonSeparator()
                // The label reads try again only when a denial was recorded and active liveness is
                // on. With permissionDenied true but isActiveLiveness false, it still reads
                // continue. While loading, the button is both disabled and shows its spinner.
                me.didit.sdk.ui.components.PrimaryButton(
                    text = stringResource(
                        if (permissionDenied && coordinator.isActiveLiveness) R.string.common_try_again
                        else R.string.face_intro_continue
                    ),
                    onClick = FaceIntroScreenContinue(
                        coordinator,
                        hasCameraPermission,
                        permissionLauncher,
                        scope,
                        isLoadingState,
                        permissionDeniedState,
                        onContinue
                    ),
                    enabled = !isLoading,
                    loading = isLoading
                )
                me.didit.sdk.ui.components.PoweredByView()
            }
        }
    )

    // Reset button loading state once active liveness is no longer running
    val activeLivenessInProgress by coordinator.isActiveLivenessInProgress.collectAsState()
    // Keyed on the collected value but reading the flow's current value, so loading is cleared
    // whenever active liveness is not in progress, including on first composition.
    LaunchedEffect(activeLivenessInProgress) {
        if (!coordinator.isActiveLivenessInProgress.value) {
            isLoading = false
        }
    }
    val webViewReady by coordinator.isWebViewReady.collectAsState()
    // A ready web view also ends loading; either this effect or the one above can reset the
    // button.
    LaunchedEffect(webViewReady) {
        if (coordinator.isWebViewReady.value) {
            isLoading = false
        }
    }
}

/**
 * Title above description, both full width, in primary and secondary theme colours.
 */
@Composable
private fun TitleSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        Text(
            text = stringResource(R.string.face_intro_title),
            style = DiditTypography.title,
            color = ThemeManager.primary,
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            text = stringResource(R.string.face_intro_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary,
            modifier = Modifier.fillMaxWidth()
        )
    }
}

/**
 * The URI uses the android.resource scheme with this package name and the raw resource id, and it
 * is remembered so the view factory always gets the same instance.
 */
@Composable
private fun VideoPreviewSection() {
    val context = LocalContext.current
    val videoResourceId = R.raw.face_scan
    val uri = remember { Uri.parse("android.resource://${context.packageName}/$videoResourceId") }

    // The view is clipped to a 16:9 rounded box at full width.
    AndroidView(
        factory = VideoPreviewSectionVideoViewFactory(uri),
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(DiditDimensions.radiusMedium))
    )
    // Keyed on Unit, so the effect is set up once when the section enters composition and disposed
    // when it leaves.
    DisposableEffect(Unit, VideoPreviewSectionNoOpEffect)
}

@Composable
private fun RecommendationsSection() {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
    ) {
        // Three fixed tips, each pairing a drawable with its string, in this order.
        RecommendationRow(iconResId = R.drawable.ic_sun_max, text = stringResource(R.string.face_intro_recommendation1))
        RecommendationRow(iconResId = R.drawable.ic_eye, text = stringResource(R.string.face_intro_recommendation2))
        RecommendationRow(iconResId = R.drawable.ic_nosign, text = stringResource(R.string.face_intro_recommendation3))
    }
}

@Composable
private fun RecommendationRow(iconResId: Int, text: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS)
    ) {
        // The 24 dp box matches the icon size, so every row's text starts at the same offset.
        Box(
            modifier = Modifier.size(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The content description is null because the text beside the icon carries the
            // meaning; icon and text share the surface1 colour.
            Icon(
                painter = painterResource(iconResId),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = ThemeManager.surface1
            )
        }
        // The caption style is copied with a tighter line height and negative letter spacing for
        // these rows only.
        Text(
            text = text,
            style = DiditTypography.smallCaption.copy(
                lineHeight = 19.5.sp,
                letterSpacing = (-0.48).sp
            ),
            color = ThemeManager.surface1
        )
    }
}
