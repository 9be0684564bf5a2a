/*
 * Renders one step where the user picks a photo or file for one side of a document, checks it on
 * the device and hands the bytes to an upload manager whose status flows drive the rest of the
 * screen. Two system pickers write to one shared set of remembered states: the preview bitmap, the
 * upload bytes, the MIME type and the file category. A password modal sits between an encrypted
 * PDF and its upload. The manager's uploadStatus, needsPassword and isIncorrectPassword flows are
 * collected as Compose state: terminal statuses reset the manager and call the navigation
 * callbacks, while loading and error statuses choose the bottom buttons and the inline status row.
 * Helper actions receive the MutableState holders, not the delegated values, so they write the
 * same state this composable reads.
 */
package me.didit.sdk.features.document.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.pdf.PdfRenderer
import android.net.Uri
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import me.didit.sdk.features.document.components.SelectedDocumentBadge
import me.didit.sdk.features.document.upload.DocumentUploadManager
import me.didit.sdk.features.document.upload.UploadStatusState
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.NextStepResponse
import me.didit.sdk.models.session.SessionCurrentStep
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
 * The side parameter supplies the title and take-photo string resources, and selectedCountry and
 * selectedDocumentType feed the badges and the upload call; either of those two may be null. The
 * back action reaches the header only when canGoBack is true, and the scan button is offered only
 * when includesCameraScan is true and nothing is selected.
 */
@Composable
internal fun DocumentUploadScreen(
    side: DocumentUploadSide,
    selectedCountry: Country?,
    selectedDocumentType: DocumentType?,
    uploadManager: DocumentUploadManager,
    currentStep: Int,
    totalSteps: Int,
    canGoBack: Boolean,
    includesCameraScan: Boolean,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    onBack: () -> Unit,
    onScanInstead: () -> Unit,
    onUploadComplete: (NextStepResponse) -> Unit,
    onAdvanced: (SessionCurrentStep) -> Unit,
    onNeedBack: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collected as state so each new status recomposes the buttons, the card's loading flag and
    // the inline status row, and restarts the navigation effect further down.
    val uploadStatus by uploadManager.uploadStatus.collectAsState()

    // Each value is kept both as a holder and as a delegated var: the var is read and written
    // inside this composable, and the holder is passed to the top-level helpers and to
    // clearSelection. The bitmap is only a preview; selectedImageData holds the bytes that are
    // uploaded, which may be a re-encoded JPEG rather than the picked file.
    val selectedImageState = remember { mutableStateOf<Bitmap?>(null) }
    var selectedImage by selectedImageState
    val selectedImageDataState = remember { mutableStateOf<ByteArray?>(null) }
    var selectedImageData by selectedImageDataState
    val selectedMimeTypeState = remember { mutableStateOf<String?>(null) }
    var selectedMimeType by selectedMimeTypeState
    val selectedFileTypeState = remember { mutableStateOf<FileTypeCategory?>(null) }
    var selectedFileType by selectedFileTypeState
    val showPickerDialogState = remember { mutableStateOf(false) }
    var showPickerDialog by showPickerDialogState
    val showValidationErrorState = remember { mutableStateOf(false) }
    var showValidationError by showValidationErrorState
    var validationErrorMessage by remember { mutableStateOf("") }
    val showPdfPasswordModalState = remember { mutableStateOf(false) }
    var showPdfPasswordModal by showPdfPasswordModalState
    // Bytes of an encrypted PDF wait here while the password modal is open; the picker does not
    // copy them into selectedImageData.
    val pendingPdfDataState = remember { mutableStateOf<ByteArray?>(null) }
    var pendingPdfData by pendingPdfDataState
    // Password sent with the upload; clearSelection and the modal's dismiss path both set it back
    // to null.
    val pendingPdfPasswordState = remember { mutableStateOf<String?>(null) }
    var pendingPdfPassword by pendingPdfPasswordState
    // True only when the password error came from the API (not a local PdfRenderer SecurityException)
    val isApiPasswordErrorState = remember { mutableStateOf(false) }
    var isApiPasswordError by isApiPasswordErrorState
    // Text typed into the password field, emptied each time the modal opens so an earlier attempt
    // is never prefilled.
    val passwordFieldValueState = remember { mutableStateOf("") }
    var passwordFieldValue by passwordFieldValueState

    // Backend signals: needsPassword opens the modal through the effect below, and
    // isIncorrectPassword, together with isApiPasswordError, decides whether the modal shows the
    // incorrect-password message.
    val needsPassword by uploadManager.needsPassword.collectAsState()
    val isIncorrectPassword by uploadManager.isIncorrectPassword.collectAsState()

    // Used by the validators and both picker callbacks; it only stores the text and raises the
    // flag, and the validation dialog near the end of the composable reads both.
    fun showError(message: String) {
        validationErrorMessage = message
        showValidationError = true
    }

    // Byte-size check only, used for PDFs and for TIFF files that BitmapFactory cannot decode; on
    // failure it shows the too-large message and returns false so the caller skips the selection.
    fun validateFileData(data: ByteArray): Boolean {
        if (!ImageProcessor.isFileSizeValid(data)) {
            showError(context.getString(R.string.upload_error_file_too_large))
            return false
        }
        return true
    }

    // Checks dimensions first, then encodes the bitmap as JPEG at quality 100 and checks that
    // size, so an image passes only if even a full-quality JPEG fits the size rule. The first
    // check that fails decides which message the dialog shows.
    fun validateImage(bitmap: Bitmap): Boolean {
        if (!ImageProcessor.isImageDimensionsValid(bitmap)) {
            showError(context.getString(R.string.upload_error_image_too_small))
            return false
        }
        val jpegData = ImageProcessor.compressToJpeg(bitmap, quality = 100)
        if (!ImageProcessor.isFileSizeValid(jpegData)) {
            showError(context.getString(R.string.upload_error_file_too_large))
            return false
        }
        return true
    }

    /**
     * Returns true if the PDF at [uri] is password-protected.
     * Opens it with PdfRenderer: a SecurityException means encrypted.
     */
    fun isPdfEncrypted(uri: Uri): Boolean {
        return try {
            // A null descriptor from the resolver is reported as not encrypted.
            val pfd = context.contentResolver.openFileDescriptor(uri, "r") ?: return false
            // use closes the descriptor once the renderer has been constructed; only the
            // constructor runs, and no page is opened.
            pfd.use {
                PdfRenderer(it)
            }
            false
        } catch (e: SecurityException) {
            // A SecurityException thrown while opening the PDF is the only case reported as
            // encrypted.
            true
        } catch (e: Exception) {
            // Any other failure, such as a malformed file, is reported as not encrypted, so that
            // file goes on down the plain PDF path.
            false
        }
    }

    // Photo picker
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let {
            // A cancelled picker returns a null uri and nothing happens. An exception while
            // reading or decoding is logged and shown as the generic processing error.
            try {
                context.contentResolver.openInputStream(it)?.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream)
                    // A stream that BitmapFactory cannot decode yields null and leaves the screen
                    // unchanged, with no dialog.
                    bitmap?.let { bmp ->
                        if (validateImage(bmp)) {
                            // The manager is reset only after validation passes, so a rejected
                            // pick keeps any earlier status on screen.
                            uploadManager.reset()
                            selectedImage = bmp
                            // The preview keeps the decoded bitmap while the upload uses the
                            // output of compressForFileUpload. A null result shows the processing
                            // error instead of setting the bytes, the MIME type and the category.
                            val jpeg = ImageProcessor.compressForFileUpload(bmp)
                            if (jpeg != null) {
                                selectedImageData = jpeg
                                selectedMimeType = "image/jpeg"
                                selectedFileType = FileTypeCategory.IMAGE
                            } else {
                                showError(context.getString(R.string.upload_error_processing_image))
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                SdkLogger.w("[DocumentUploadScreen] Photo picker error: ${e.message}")
                showError(context.getString(R.string.upload_error_processing_image))
            }
        }
    }

    // Document picker: only images and PDFs are handled
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let {
            try {
                // The MIME type comes from the content resolver, not from the file name, and
                // selects one branch below; a null type, or one that is neither PDF nor image,
                // matches no branch and gives no selection and no message.
                val mimeType = context.contentResolver.getType(it)
                // The whole file is read into memory before any check, because the PDF branch
                // validates this byte count and the image branches decode from this array.
                context.contentResolver.openInputStream(it)?.use { stream ->
                    val bytes = stream.readBytes()
                    when {
                        mimeType == "application/pdf" -> {
                            // return@use leaves only the use block, so an oversized PDF stops here
                            // after the error dialog is raised, without resetting the manager.
                            if (!validateFileData(bytes)) return@use
                            uploadManager.reset()
                            // isPdfEncrypted opens the uri a second time through a file
                            // descriptor; the bytes already read are the ones stored or uploaded.
                            if (isPdfEncrypted(it)) {
                                // Store bytes and show password modal
                                pendingPdfData = bytes
                                // Marks the prompt as raised locally, so the modal shows the
                                // normal subtitle rather than the incorrect-password message.
                                isApiPasswordError = false
                                passwordFieldValue = ""
                                showPdfPasswordModal = true
                            } else {
                                // A PDF has no preview bitmap, so the category alone carries the
                                // selection, and the original bytes and MIME type are uploaded
                                // unchanged.
                                selectedImage = null
                                selectedImageData = bytes
                                selectedMimeType = mimeType
                                selectedFileType = FileTypeCategory.PDF
                            }
                        }
                        mimeType == "image/tiff" -> {
                            // Decode bitmap for preview thumbnail only; send raw bytes
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // A TIFF that decodes gets the full image checks; one that does not
                            // decode gets only the byte-size check. Either way the raw TIFF bytes
                            // and MIME type are kept, so an undecodable TIFF within the size rule
                            // is still selected, with selectedImage null.
                            if (if (bitmap != null) validateImage(bitmap) else validateFileData(bytes)) {
                                uploadManager.reset()
                                selectedImage = bitmap
                                selectedImageData = bytes
                                selectedMimeType = mimeType
                                selectedFileType = FileTypeCategory.TIFF
                            }
                        }
                        // Tested after the TIFF case, so this branch takes every other image MIME
                        // type; it decodes, validates and re-encodes to JPEG the same way the
                        // photo picker does.
                        mimeType?.startsWith("image/") == true -> {
                            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                            // An image that cannot be decoded is dropped with no message, whereas
                            // the TIFF branch falls back to a size check.
                            if (bitmap != null && validateImage(bitmap)) {
                                uploadManager.reset()
                                selectedImage = bitmap
                                val jpeg = ImageProcessor.compressForFileUpload(bitmap)
                                if (jpeg != null) {
                                    selectedImageData = jpeg
                                    selectedMimeType = "image/jpeg"
                                    selectedFileType = FileTypeCategory.IMAGE
                                } else {
                                    showError(context.getString(R.string.upload_error_processing_image))
                                }
                            }
                        }
                        // Ignore other file types (e.g. .docx, .xlsx)
                    }
                }
            } catch (e: Exception) {
                SdkLogger.w("[DocumentUploadScreen] Document picker error: ${e.message}")
                showError(context.getString(R.string.upload_error_processing_image))
            }
        }
    }

    // A PDF or an undecodable TIFF leaves selectedImage null, so such a file counts as selected
    // only through its category's shouldShowIcon flag. This value decides whether Cancel and
    // Confirm appear.
    val hasSelection = selectedImage != null || (selectedFileType?.shouldShowIcon == true)

    // Navigate on success / special states
    LaunchedEffect(uploadStatus) {
        // The effect restarts whenever uploadStatus changes. Success, NeedBack and Advanced each
        // reset the manager before calling their callback with the status payload; every other
        // status is left for the buttons and InlineStatusView to render.
        when (val s = uploadStatus) {
            is UploadStatusState.Success -> {
                uploadManager.reset()
                onUploadComplete(s.response)
            }
            is UploadStatusState.NeedBack -> {
                uploadManager.reset()
                onNeedBack()
            }
            is UploadStatusState.Advanced -> {
                uploadManager.reset()
                onAdvanced(s.nextStep)
            }
            else -> {}
        }
    }

    // API password error → show modal (only for errors coming from the backend)
    LaunchedEffect(needsPassword) {
        // This prompt comes from the backend, so isApiPasswordError is set and the field emptied
        // before the modal opens, and resetPasswordState is called right after. The effect
        // restarts only when the flag value changes, so a later backend prompt reopens the modal
        // only if the flag has gone false in between.
        if (needsPassword) {
            isApiPasswordError = true
            passwordFieldValue = ""
            showPdfPasswordModal = true
            uploadManager.resetPasswordState()
        }
    }

    ScreenContainer(modifier = modifier) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = if (canGoBack) onBack else null,
            onClose = onClose,
        )

        // weight(1f) gives this scrolling area the height left between the header and the bottom
        // button column, which keeps the buttons at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
        ) {
            Text(
                text = stringResource(side.titleResId),
                color = ThemeManager.primary,
                style = DiditTypography.title,
            )
            Spacer(Modifier.height(DiditDimensions.spacingMD))
            Text(
                text = stringResource(R.string.document_choose_from_device),
                color = ThemeManager.secondary,
                style = DiditTypography.body,
            )
            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // The badge row is built only when a country or a document type is known; each badge
            // present takes an equal share of the width, and IntrinsicSize.Max gives both the same
            // height.
            if (selectedCountry != null || selectedDocumentType != null) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Max),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                ) {
                    selectedCountry?.let { SelectedCountryBadge(it, Modifier.weight(1f)) }
                    selectedDocumentType?.let {
                        // The document badge also gets the country code, which is null when no
                        // country is selected.
                        SelectedDocumentBadge(it, selectedCountry?.code, Modifier.weight(1f))
                    }
                }
                Spacer(Modifier.height(DiditDimensions.spacingXL))
            }

            // The card receives the preview bitmap, the file category and the loading flag from
            // the status; its tap and remove handlers are built from the state holders they act
            // on.
            DocumentUploadCard(
                titleText = stringResource(side.titleResId),
                subtitleText = stringResource(R.string.document_choose_from_device),
                allowedTypesText = stringResource(R.string.document_allowed_types),
                selectedImage = selectedImage,
                selectedFileType = selectedFileType,
                isUploading = uploadStatus.isLoading,
                onTap = DocumentUploadScreenShowPickerDialog(showPickerDialogState),
                onRemove = DocumentUploadScreenClearSelectionOnRemove(
                    uploadManager,
                    selectedImageState,
                    selectedImageDataState,
                    selectedMimeTypeState,
                    selectedFileTypeState,
                    pendingPdfPasswordState,
                ),
            )

            Spacer(Modifier.height(DiditDimensions.spacingLG))

            // Compact inline status row
            InlineStatusView(uploadStatus = uploadStatus)
        }

        // Bottom action buttons — depend on upload state + selection
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Branches are tested in order. Loading shows no buttons, an error shows only Try
            // Again even when a file is still selected, and the scan button appears only when
            // nothing is selected. For example, an Error status with a PDF selected gives one Try
            // Again button, not Cancel and Confirm.
            when {
                // Loading: no buttons (only the inline spinner is visible)
                uploadStatus.isLoading -> {
                    // nothing
                }

                // Error: show "Try Again" only
                uploadStatus.isError -> {
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = DocumentUploadScreenClearSelectionOnRetry(
                            uploadManager,
                            selectedImageState,
                            selectedImageDataState,
                            selectedMimeTypeState,
                            selectedFileTypeState,
                            pendingPdfPasswordState,
                        ),
                    )
                }

                // File selected: Cancel (secondary) + Confirm (primary)
                hasSelection -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.common_cancel),
                            onClick = DocumentUploadScreenClearSelectionOnCancel(
                                uploadManager,
                                selectedImageState,
                                selectedImageDataState,
                                selectedMimeTypeState,
                                selectedFileTypeState,
                                pendingPdfPasswordState,
                            ),
                            modifier = Modifier.weight(1f),
                        )
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = DocumentUploadScreenUploadSelectedFile(
                                selectedDocumentType,
                                selectedCountry,
                                side,
                                scope,
                                selectedImageDataState,
                                selectedMimeTypeState,
                                pendingPdfPasswordState,
                                uploadManager,
                            ),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                // No file: offer taking a photo if camera step is included
                includesCameraScan -> {
                    // Reached only when no file is selected and the flow includes a camera step;
                    // the button calls onScanInstead and changes no state on this screen.
                    HorizontalDivider()
                    Spacer(Modifier.height(DiditDimensions.spacingMD))
                    PrimaryButton(
                        text = stringResource(side.takePhotoResId),
                        onClick = onScanInstead,
                    )
                }

                else -> { /* back button shown via FeatureStepsHeader */ }
            }

            // Placed outside the when, so it is shown in every state, loading included.
            PoweredByView()
        }
    }

    // File picker dialog
    if (showPickerDialog) {
        // Tapping outside only lowers the flag; the two buttons' handlers are built from the photo
        // and document launchers together with the flag's holder.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = DocumentUploadScreenLaunchPhotoPicker(photoPickerLauncher, showPickerDialogState),
                    content = `ComposableSingletons$DocumentUploadScreenKt`.lambda_1,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DocumentUploadScreenLaunchDocumentPicker(documentPickerLauncher, showPickerDialogState),
                    content = `ComposableSingletons$DocumentUploadScreenKt`.lambda_2,
                )
            },
            title = `ComposableSingletons$DocumentUploadScreenKt`.lambda_3,
            text = null,
        )
    }

    // Validation error dialog
    if (showValidationError) {
        // Shows the message last passed to showError; closing it only lowers the flag, and the
        // text stays stored until the next error replaces it.
        SdkAlertDialog(
            onDismissRequest = { showValidationError = false },
            confirmButton = {
                TextButton(
                    onClick = DocumentUploadScreenDismissValidationError(showValidationErrorState),
                    content = `ComposableSingletons$DocumentUploadScreenKt`.lambda_4,
                )
            },
            title = `ComposableSingletons$DocumentUploadScreenKt`.lambda_5,
            text = { Text(text = validationErrorMessage) },
        )
    }

    // PDF password modal
    if (showPdfPasswordModal) {
        // Dismissing drops the pending PDF bytes, the pending password and the API-error flag and
        // empties the field, but leaves any current selection and upload status as they were.
        // Confirm stays disabled while the field is empty.
        SdkAlertDialog(
            onDismissRequest = {
                showPdfPasswordModal = false
                pendingPdfData = null
                pendingPdfPassword = null
                isApiPasswordError = false
                passwordFieldValue = ""
            },
            confirmButton = {
                TextButton(
                    onClick = DocumentUploadScreenSubmitPdfPassword(
                        scope,
                        passwordFieldValueState,
                        isApiPasswordErrorState,
                        showPdfPasswordModalState,
                        uploadManager,
                        pendingPdfDataState,
                        selectedImageState,
                        selectedImageDataState,
                        selectedMimeTypeState,
                        selectedFileTypeState,
                        pendingPdfPasswordState,
                    ),
                    enabled = passwordFieldValue.isNotEmpty(),
                    content = `ComposableSingletons$DocumentUploadScreenKt`.lambda_6,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DocumentUploadScreenCancelPdfPassword(
                        showPdfPasswordModalState,
                        pendingPdfDataState,
                        pendingPdfPasswordState,
                        isApiPasswordErrorState,
                        passwordFieldValueState,
                    ),
                    content = `ComposableSingletons$DocumentUploadScreenKt`.lambda_7,
                )
            },
            title = `ComposableSingletons$DocumentUploadScreenKt`.lambda_8,
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                    // The incorrect-password text needs both flags, so a modal raised by the local
                    // encryption check shows the plain subtitle even while the manager still
                    // reports an incorrect password.
                    val isErrorShown = isApiPasswordError && isIncorrectPassword
                    Text(
                        text = stringResource(
                            if (isErrorShown) R.string.pdf_password_incorrect
                            else R.string.pdf_password_subtitle
                        ),
                        color = if (isErrorShown) DiditColors.error else ThemeManager.secondary,
                        style = DiditTypography.body,
                    )
                    // PasswordVisualTransformation masks the characters only on screen; the stored
                    // field value stays plain text.
                    OutlinedTextField(
                        value = passwordFieldValue,
                        onValueChange = DocumentUploadScreenUpdatePasswordField(passwordFieldValueState),
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = `ComposableSingletons$DocumentUploadScreenKt`.lambda_9,
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                    )
                }
            },
        )
    }
}

/** Clears the picked file and the upload state. */
internal fun clearSelection(
    uploadManager: DocumentUploadManager,
    selectedImageState: MutableState<Bitmap?>,
    selectedImageDataState: MutableState<ByteArray?>,
    selectedMimeTypeState: MutableState<String?>,
    selectedFileTypeState: MutableState<FileTypeCategory?>,
    pendingPdfPasswordState: MutableState<String?>,
) {
    // Delegating to the holders makes each assignment below write the same state the composable
    // reads, which triggers its recomposition.
    var selectedImage by selectedImageState
    var selectedImageData by selectedImageDataState
    var selectedMimeType by selectedMimeTypeState
    var selectedFileType by selectedFileTypeState
    var pendingPdfPassword by pendingPdfPasswordState
    // Only the selection and the pending password are cleared here; pendingPdfData, the password
    // field and the dialog flags keep their values.
    selectedImage = null
    selectedImageData = null
    selectedMimeType = null
    selectedFileType = null
    pendingPdfPassword = null
    // The manager is reset last, after the local selection has been emptied.
    uploadManager.reset()
}

/**
 * Inline status view rendered below the upload card.
 * Shows a compact status row for Uploading/Processing, Error, DocumentNotAllowedError.
 * All other states → nothing (Success / NeedBack / Advanced handled via LaunchedEffect).
 */
@Composable
private fun InlineStatusView(
    uploadStatus: UploadStatusState,
    modifier: Modifier = Modifier,
) {
    // Status is only displayed here; no branch changes state or calls the manager.
    when (uploadStatus) {
        is UploadStatusState.Uploading,
        is UploadStatusState.Processing -> {
            Row(
                modifier = modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                Row(
                    modifier = Modifier
                        .background(ThemeManager.surface2, RoundedCornerShape(DiditDimensions.radiusLarge))
                        .padding(horizontal = DiditDimensions.spacingLG, vertical = DiditDimensions.spacingSM),
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.upload_processing),
                        color = ThemeManager.primary,
                        style = DiditTypography.body,
                    )
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = ThemeManager.primary,
                        strokeWidth = 2.dp,
                    )
                }
            }
        }

        is UploadStatusState.Error -> {
            // Error and DocumentNotAllowedError render the same row and differ only in the message
            // each status carries.
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
                    .padding(DiditDimensions.spacingMD),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DiditColors.error,
                )
                Text(
                    text = uploadStatus.message,
                    color = DiditColors.error,
                    style = DiditTypography.body,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        is UploadStatusState.DocumentNotAllowedError -> {
            Row(
                modifier = modifier
                    .fillMaxWidth()
                    .background(Color.Red.copy(alpha = 0.1f), RoundedCornerShape(DiditDimensions.radiusMedium))
                    .padding(DiditDimensions.spacingMD),
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Warning,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = DiditColors.error,
                )
                Text(
                    text = uploadStatus.message,
                    color = DiditColors.error,
                    style = DiditTypography.body,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f),
                )
            }
        }

        else -> { /* Success / NeedBack / Advanced handled via LaunchedEffect */ }
    }
}
