/*
 * Lets the user pick a proof-of-address file from a photo picker or a document picker, checks it
 * locally and holds the chosen bytes, MIME type and file category in Compose state until the
 * confirm button hands them, along with the selected country and document type states, to the
 * upload handler. Photos are checked for dimensions and size and then re-encoded to JPEG. TIFF
 * bytes are kept unchanged. PDFs are size-checked and probed with PdfRenderer, and an encrypted
 * one is held back behind a password dialog. The upload manager's status flow drives the inline
 * status row and the choice of buttons, and a success or advanced status completes the coordinator
 * step. The private helpers report a failed check by writing a message and then raising a dialog
 * flag through two setter callbacks.
 */
package me.didit.sdk.features.poa.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.document.components.SelectedCountryBadge
import me.didit.sdk.features.document.components.SelectedPoaDocumentBadge
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.features.poa.PoaCoordinator
import me.didit.sdk.features.poa.PoaUploadManager
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.POADocumentType
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * POA upload screen.
 *
 * Shows country + doc type badges, description, requirements and the upload card.
 * Images are validated and compressed to JPEG; PDFs are size-checked and may ask for a password.
 */
@Composable
fun PoaUploadScreen(
    coordinator: PoaCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // The context serves both the content resolver reads in the picker callbacks and the string
    // lookups for error messages shown outside composition.
    val context = LocalContext.current
    // This scope is tied to the screen's composition and is passed to the confirm and
    // password-submit handlers.
    val scope = rememberCoroutineScope()

    val uploadManager = coordinator.uploadManager
    // This one status value feeds three places: the completion effect, the inline status row and
    // the choice of buttons.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()
    // The State object is kept as well as the delegated value so that it can be passed to the
    // upload handler, which can then read the current document type when it runs rather than a
    // value captured at composition.
    val selectedDocTypeState = coordinator.selectedDocumentType.collectAsState()
    val selectedDocType by selectedDocTypeState
    val selectedCountryCodeState = coordinator.selectedCountryCode.collectAsState()
    val selectedCountryCode by selectedCountryCodeState
    // The country is rebuilt only when the code changes. A null code gives a null country, and
    // that hides the country badge.
    val selectedCountry = remember(selectedCountryCode) {
        selectedCountryCode?.let { Country.from(it) }
    }

    // Selected image state
    val selectedImageState = remember { mutableStateOf<Bitmap?>(null) }
    // Each selection slot exists twice, as a State holder and as a delegated var. The picker
    // callbacks write through the var, and the State holders are passed to clearSelection and the
    // button handlers so that all of them reset the same slot.
    var selectedImage by selectedImageState
    val selectedImageDataState = remember { mutableStateOf<ByteArray?>(null) }
    var selectedImageData by selectedImageDataState
    val selectedMimeTypeState = remember { mutableStateOf<String?>(null) }
    var selectedMimeType by selectedMimeTypeState
    val selectedFileTypeState = remember { mutableStateOf<FileTypeCategory?>(null) }
    // The category decides how the card shows the selection, and its shouldShowIcon also counts
    // toward hasSelection when there is no bitmap.
    var selectedFileType by selectedFileTypeState

    // Picker dialog
    val showPickerDialogState = remember { mutableStateOf(false) }

    // Validation error dialog
    val showValidationErrorState = remember { mutableStateOf(false) }
    var showValidationError by showValidationErrorState
    // This message is read only while showValidationError is true. showError always sets it before
    // it raises the flag.
    var validationErrorMessage by remember { mutableStateOf("") }

    // PDF password prompt
    val pendingPdfDataState = remember { mutableStateOf<ByteArray?>(null) }
    // This holds an encrypted PDF's bytes while the password dialog is open. Such bytes never go
    // into selectedImageData here, so confirm cannot send them without a password.
    var pendingPdfData by pendingPdfDataState
    // clearSelection resets this password together with the other selection slots, and it is
    // passed to the upload handler.
    val pendingPdfPasswordState = remember { mutableStateOf<String?>(null) }
    val showPdfPasswordModalState = remember { mutableStateOf(false) }
    var showPdfPasswordModal by showPdfPasswordModalState
    val passwordFieldValueState = remember { mutableStateOf("") }
    var passwordFieldValue by passwordFieldValueState
    // This separates a prompt raised by the server's needsPassword signal from one raised by the
    // local encryption check. The "incorrect password" wording can appear only when it is true.
    val isApiPasswordErrorState = remember { mutableStateOf(false) }
    var isApiPasswordError by isApiPasswordErrorState

    // Both flags come from the upload manager. needsPassword reopens the dialog, and
    // isIncorrectPassword picks the dialog's message and color.
    val needsPassword by uploadManager.needsPassword.collectAsState()
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Photo picker launcher
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // Any exception here, such as an unreadable URI or a failed decode, ends in the same
            // generic processing-error dialog.
            try {
                // If openInputStream returns null, the block is skipped and no dialog appears.
                context.contentResolver.openInputStream(it)?.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream)
                    // A null bitmap, meaning the stream did not decode, is dropped silently. When
                    // validateImage returns false it has already raised its own error dialog.
                    if (bitmap != null && validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap)) {
                        // The manager is reset before the new selection is stored, so a status
                        // left over from an earlier attempt does not stay on screen for the new
                        // file.
                        uploadManager.reset()
                        selectedImage = bitmap
                        // Compress to JPEG
                        val jpegData = ImageProcessor.compressForFileUpload(bitmap)
                        if (jpegData != null) {
                            selectedImageData = jpegData
                            selectedMimeType = "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        } else {
                            // The preview bitmap has already been set at this point, but the data
                            // slots keep their earlier values.
                            showError({ validationErrorMessage = it }, { showValidationError = it },
                                context.getString(R.string.upload_error_processing_image))
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[PoaUploadScreen] Photo picker error: ${e.message}")
                }
                showError({ validationErrorMessage = it }, { showValidationError = it },
                    context.getString(R.string.upload_error_processing_image))
            }
        }
    }

    // Document picker launcher
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            try {
                // The type comes from the content resolver, not from the file name. A null or
                // unmatched type falls through the when, so the file is ignored with no message.
                val mime = context.contentResolver.getType(it)
                context.contentResolver.openInputStream(it)?.use { stream ->
                    val bytes = stream.readBytes()
                    when {
                        mime == "application/pdf" -> {
                            // PDFs are size-checked with the flag set to true, the same call the
                            // TIFF fallback uses.
                            if (validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, bytes)) {
                                uploadManager.reset()
                                // Check if PDF is encrypted before storing
                                if (isPdfEncrypted(context, it)) {
                                    // The encrypted PDF is parked instead of selected.
                                    // isApiPasswordError is false, so the dialog shows the plain
                                    // subtitle and not the incorrect-password text.
                                    pendingPdfData = bytes
                                    isApiPasswordError = false
                                    passwordFieldValue = ""
                                    showPdfPasswordModal = true
                                } else {
                                    // A PDF has no bitmap preview, and any earlier image preview
                                    // is cleared so that the card shows the PDF category.
                                    selectedImage = null
                                    selectedImageData = bytes
                                    selectedMimeType = mime
                                    selectedFileType = FileTypeCategory.PDF
                                }
                            }
                        }
                        // For example, "image/png" enters this branch, while "image/tiff" enters
                        // it too but is handled apart below.
                        mime?.startsWith("image/") == true -> {
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // A decodable image goes through the dimension and size check. An
                            // undecodable one is accepted only if it is TIFF and its raw bytes
                            // pass the size check, so an undecodable PNG is dropped silently.
                            if (if (bitmap != null) validateImage(context, { validationErrorMessage = it }, { showValidationError = it }, bitmap)
                                else mime == "image/tiff" && validateFileData(context, { validationErrorMessage = it }, { showValidationError = it }, bytes)) {
                                uploadManager.reset()
                                // For a TIFF that BitmapFactory could not decode this stores null.
                                // The card then depends on the TIFF category, and hasSelection
                                // depends on shouldShowIcon.
                                selectedImage = bitmap
                                // A TIFF keeps its original bytes and MIME type even when it
                                // decoded, so it is never re-encoded.
                                if (mime == "image/tiff") {
                                    selectedImageData = bytes
                                    selectedMimeType = mime
                                    selectedFileType = FileTypeCategory.TIFF
                                } else {
                                    // Here the bitmap is non-null, because a non-TIFF type could
                                    // only pass the condition above with a decoded bitmap. The let
                                    // keeps the nullable type.
                                    val jpegData = bitmap?.let(ImageProcessor::compressForFileUpload)
                                    if (jpegData != null) {
                                        selectedImageData = jpegData
                                        selectedMimeType = "image/jpeg"
                                        selectedFileType = FileTypeCategory.IMAGE
                                    } else {
                                        showError({ validationErrorMessage = it }, { showValidationError = it },
                                            context.getString(R.string.upload_error_processing_image))
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[PoaUploadScreen] Document picker error: ${e.message}")
                }
                showError({ validationErrorMessage = it }, { showValidationError = it },
                    context.getString(R.string.upload_error_processing_image))
            }
        }
    }

    // Has selection
    val hasSelection = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    // Complete the step once the upload succeeds or advances
    LaunchedEffect(uploadStatus) {
        // The effect is keyed on the status, so it runs again each time the manager publishes a
        // different status value.
        when (val status = uploadStatus) {
            is UploadStatusState.Success -> {
                // The manager is reset before control passes to the coordinator. The upload
                // response goes with the completion.
                uploadManager.reset()
                coordinator.complete(status.response)
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                // An Advanced status carries the next step, and that step is passed to the
                // coordinator instead of a response.
                coordinator.complete(status.nextStep)
            }
            else -> {}
        }
    }

    // Reopen the password prompt when the API asks for a password
    LaunchedEffect(needsPassword) {
        // When the server asks for a password, the dialog opens in API-error mode with an empty
        // field, and resetPasswordState is then called on the manager. The effect runs again only
        // when needsPassword changes value.
        if (needsPassword) {
            isApiPasswordError = true
            passwordFieldValue = ""
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    // The weighted scroll column fills the height that is left, which keeps the button column
    // pinned at the bottom.
    ScreenContainer(modifier = modifier) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (coordinator.canGoBack) {
                // A back action is built only when the coordinator allows going back. Otherwise
                // null is passed.
                PoaUploadScreenGoBack(coordinator)
            } else null,
            onClose = onClose
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG)
        ) {
            Text(
                text = stringResource(R.string.poa_upload_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))

            Text(
                text = stringResource(R.string.poa_upload_subtitle),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Country + document type badges
            if (selectedCountry != null || selectedDocType != null) {
                // Height IntrinsicSize.Max sizes the row to its tallest child. Each badge has
                // weight 1, so one badge alone spans the full width.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    if (selectedCountry != null) {
                        SelectedCountryBadge(country = selectedCountry, modifier = Modifier.weight(1f))
                    }
                    selectedDocType?.let { docType ->
                        SelectedPoaDocumentBadge(documentType = docType, modifier = Modifier.weight(1f))
                    }
                }

                Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
            }

            // Requirements info card
            InfoNote(text = stringResource(R.string.poa_requirement_age))

            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Upload card
            DocumentUploadCard(
                titleText = stringResource(R.string.feature_proof_of_address),
                subtitleText = stringResource(R.string.document_choose_from_device),
                allowedTypesText = stringResource(R.string.poa_allowed_types),
                selectedImage = selectedImage,
                selectedFileType = selectedFileType,
                isUploading = uploadStatus.isLoading,
                onTap = PoaUploadScreenShowPickerOnCardTap(showPickerDialogState),
                onRemove = PoaUploadScreenRemoveSelection(uploadManager, selectedImageState,
                    selectedImageDataState, selectedMimeTypeState, selectedFileTypeState, pendingPdfPasswordState)
            )

            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))

            // Inline status
            PoaInlineStatusView(state = uploadStatus)
        }

        // Buttons
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ButtonSeparator()

            // Only one branch shows, tested in this order. Error comes before selection, so after
            // a failed upload with a file still held, only the retry button appears.
            if (uploadStatus.isLoading) {
                // No buttons while an upload is running
            } else if (uploadStatus.isError) {
                PrimaryButton(
                    text = stringResource(R.string.common_try_again),
                    onClick = PoaUploadScreenClearSelectionForRetry(uploadManager, selectedImageState,
                        selectedImageDataState, selectedMimeTypeState, selectedFileTypeState, pendingPdfPasswordState)
                )
            } else if (hasSelection) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    SecondaryButton(
                        text = stringResource(R.string.common_cancel),
                        onClick = PoaUploadScreenCancelSelection(uploadManager, selectedImageState,
                            selectedImageDataState, selectedMimeTypeState, selectedFileTypeState, pendingPdfPasswordState),
                        modifier = Modifier.weight(1f)
                    )

                    PrimaryButton(
                        text = stringResource(R.string.document_confirm),
                        onClick = PoaUploadScreenUploadDocument(uploadManager, scope, selectedImageDataState,
                            selectedMimeTypeState, selectedCountryCodeState, selectedDocTypeState, pendingPdfPasswordState),
                        modifier = Modifier.weight(1f)
                    )
                }
            } else {
                PrimaryButton(
                    text = stringResource(R.string.poa_upload_button),
                    onClick = PoaUploadScreenShowPickerFromUploadButton(showPickerDialogState)
                )
            }

            PoweredByView()
        }
    }

    // Picker dialog
    if (showPickerDialogState.value) {
        // The confirm button opens the photo picker and the dismiss button opens the document
        // picker. Each handler also gets the dialog flag.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialogState.value = false },
            confirmButton = {
                TextButton(
                    onClick = PoaUploadScreenPickPhoto(photoPickerLauncher, showPickerDialogState),
                    content = ComposableSingletons.lambda_1
                )
            },
            dismissButton = {
                TextButton(
                    onClick = PoaUploadScreenPickDocument(documentPickerLauncher, showPickerDialogState),
                    content = ComposableSingletons.lambda_2
                )
            },
            title = ComposableSingletons.lambda_3,
            text = null
        )
    }

    // Validation error dialog
    if (showValidationError) {
        // The outside-tap dismissal and the OK button use the same handler on the same flag.
        SdkAlertDialog(
            onDismissRequest = PoaUploadScreenDismissValidationError(showValidationErrorState),
            confirmButton = {
                TextButton(onClick = PoaUploadScreenDismissValidationError(showValidationErrorState),
                    content = ComposableSingletons.lambda_4)
            },
            title = ComposableSingletons.lambda_5,
            text = {
                Text(text = validationErrorMessage)
            }
        )
    }

    // PDF password modal
    if (showPdfPasswordModal) {
        // Tapping outside and pressing the cancel button run the same handler, which receives the
        // pending PDF bytes, the password, the error flag and the field state.
        SdkAlertDialog(
            onDismissRequest = PoaUploadScreenCancelPdfPassword(showPdfPasswordModalState, pendingPdfDataState,
                pendingPdfPasswordState, isApiPasswordErrorState, passwordFieldValueState),
            confirmButton = {
                TextButton(
                    onClick = PoaUploadScreenSubmitPdfPassword(scope, passwordFieldValueState, isApiPasswordErrorState,
                        showPdfPasswordModalState, uploadManager, pendingPdfDataState, selectedImageState,
                        selectedImageDataState, selectedMimeTypeState, selectedFileTypeState, pendingPdfPasswordState),
                    enabled = passwordFieldValue.isNotEmpty(),
                    content = ComposableSingletons.lambda_6
                )
            },
            dismissButton = {
                TextButton(
                    onClick = PoaUploadScreenCancelPdfPassword(showPdfPasswordModalState, pendingPdfDataState,
                        pendingPdfPasswordState, isApiPasswordErrorState, passwordFieldValueState),
                    content = ComposableSingletons.lambda_7
                )
            },
            title = ComposableSingletons.lambda_8,
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
                ) {
                    // The incorrect-password message needs both the API-raised mode and the
                    // manager's incorrect flag. A prompt from the local encryption check always
                    // shows the subtitle.
                    val message = if (isApiPasswordError && isIncorrectPassword) {
                        stringResource(R.string.pdf_password_incorrect)
                    } else {
                        stringResource(R.string.pdf_password_subtitle)
                    }

                    Text(
                        text = message,
                        style = DiditTypography.body,
                        color = if (isApiPasswordError && isIncorrectPassword) {
                            DiditColors.error
                        } else {
                            ThemeManager.secondary
                        }
                    )

                    // The field is single-line and masked. The submit button is enabled only while
                    // it is non-empty.
                    TextField(
                        value = passwordFieldValue,
                        onValueChange = PoaUploadScreenUpdatePasswordField(passwordFieldValueState),
                        placeholder = ComposableSingletons.lambda_9,
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }
}

// ======================================================================
// Inline status shown below the upload card while uploading, processing
// or after an error.
// ======================================================================

@Composable
private fun PoaInlineStatusView(state: UploadStatusState, modifier: Modifier = Modifier) {
    // Uploading and Processing look the same. Error shows the manager's message. Every other state
    // renders nothing.
    when (state) {
        // During processing/uploading: text and spinner in a rounded background
        is UploadStatusState.Uploading, is UploadStatusState.Processing -> {
            Row(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center
            ) {
                Row(
                    modifier = Modifier
                        .background(ThemeManager.surface2, RoundedCornerShape(DiditDimensions.radiusLarge))
                        .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingSM),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = stringResource(R.string.poa_processing_document),
                        style = DiditTypography.body,
                        color = ThemeManager.primary
                    )
                    // A 20dp spinner with a 2dp stroke matches the icon size used in the error
                    // row.
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ThemeManager.primary,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
        is UploadStatusState.Error -> {
            // The error row sits on red at 10% opacity. The warning icon has no content
            // description, so screen readers read only the message text.
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .background(
                        color = Color.Red.copy(alpha = 0.1f),
                        shape = RoundedCornerShape(DiditDimensions.radiusMedium)
                    )
                    .padding(DiditDimensions.spacingMD),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DiditColors.error
                )
                Text(
                    text = state.message,
                    style = DiditTypography.body,
                    color = DiditColors.error,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        else -> {}
    }
}

// ======================================================================
// Helpers
// ======================================================================

private fun showError(setMessage: (String) -> Unit, setShow: (Boolean) -> Unit, message: String) {
    // This is called from picker callbacks outside composition. The lambdas write the screen's
    // state, which triggers the dialog on the next recomposition.
    setMessage(message)
    setShow(true)
}

/**
 * Returns true only if both checks pass. On failure it has already shown one error dialog, so
 * callers just skip the selection.
 */
private fun validateImage(
    context: Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    bitmap: Bitmap
): Boolean {
    // Dimensions are checked first, so an undersized image fails without any compression work.
    if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
        showError(setMessage, setShow, context.getString(R.string.upload_error_image_too_small))
        return false
    }
    // The size limit is judged on a quality-100 JPEG of the decoded bitmap, not on the picked
    // file's own bytes. The flag false marks this as an image check.
    val data = ImageProcessor.compressToJpeg(bitmap, 100)
    val (valid, size) = ImageProcessor.isPoaFileSizeValid(data, false)
    if (!valid) {
        // The size returned by isPoaFileSizeValid fills the placeholder in the too-large message.
        showError(setMessage, setShow, context.getString(R.string.upload_error_file_too_large_with_size, size))
        return false
    }
    return true
}

/**
 * This is used for PDFs and undecodable TIFFs, which are measured on their raw bytes with the flag
 * set to true.
 */
private fun validateFileData(
    context: Context,
    setMessage: (String) -> Unit,
    setShow: (Boolean) -> Unit,
    data: ByteArray
): Boolean {
    val (valid, size) = ImageProcessor.isPoaFileSizeValid(data, true)
    if (!valid) {
        showError(setMessage, setShow, context.getString(R.string.upload_error_file_too_large_with_size, size))
        return false
    }
    return true
}

/**
 * This resets the five selection slots and the manager. It does not touch the pending PDF bytes,
 * the dialog flags or the password field.
 */
internal fun clearSelection(
    manager: PoaUploadManager,
    setImage: MutableState<Bitmap?>,
    setImageData: MutableState<ByteArray?>,
    setMimeType: MutableState<String?>,
    setFileType: MutableState<FileTypeCategory?>,
    setPassword: MutableState<String?>
) {
    setImage.value = null
    setImageData.value = null
    setMimeType.value = null
    setFileType.value = null
    setPassword.value = null
    // The manager is reset last, after the local slots are cleared.
    manager.reset()
}

/**
 * Check if a PDF is password-protected using Android PdfRenderer.
 */
private fun isPdfEncrypted(context: Context, uri: Uri): Boolean {
    return try {
        // A null descriptor counts as not encrypted.
        val fd: ParcelFileDescriptor = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
        // The use block closes the descriptor even when the PdfRenderer constructor throws.
        fd.use {
            // Opening a protected PDF without a password throws SecurityException
            PdfRenderer(it)
        }
        // This is reached only when the renderer opened the document without a password.
        false
    } catch (e: SecurityException) {
        // A SecurityException is the only outcome read as encrypted.
        true
    } catch (e: Exception) {
        // Any other failure counts as not encrypted. Such a PDF is then selected directly, without
        // a password prompt.
        false
    }
}
