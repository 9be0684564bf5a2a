/*
 * Renders a document-upload step that takes the user through a list of required documents one slot
 * at a time. It collects the upload manager's uploading flag, completed keys and rejection message
 * as Compose state. The active slot is the first document whose key is not completed, and the list
 * rows, the "n / total" pill and the upload card all derive from it, so each new completion moves
 * the screen forward. A file chosen through the photo picker or the document picker is held in
 * four remembered states (bitmap, bytes, MIME type, category), which the action handlers read and
 * the internal helpers at the end reset. The action area chooses one of four button layouts based
 * on rejection, upload progress and selection, in that priority.
 */
package me.didit.sdk.features.documentai.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.camera.ImageProcessor
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.documentai.DocumentAiUploadManager
import me.didit.sdk.models.session.DocumentAiDocument
import me.didit.sdk.models.session.DocumentAiMimeTypes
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
 * Document AI step UI: renders a list of documents, lets the user upload the
 * active one, and shows inline rejection feedback with a retry.
 *
 * Reuses the document feature's [DocumentUploadCard].
 */
@Composable
fun DocumentAiStepView(
    uploadManager: DocumentAiUploadManager,
    documents: List<DocumentAiDocument>,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The context is captured here so the picker callbacks, which run outside composition, can
    // reach its contentResolver.
    val context = LocalContext.current
    // A scope from rememberCoroutineScope is cancelled when this composable leaves the
    // composition; it is passed to the confirm action below.
    val scope = rememberCoroutineScope()

    // Each collectAsState subscription recomposes the screen when the manager's flow emits, so the
    // values below follow what the manager last reported.
    val isUploading by uploadManager.isUploading.collectAsState()
    val completedKeys by uploadManager.completedKeys.collectAsState()
    val rejectionMessage by uploadManager.rejectionMessage.collectAsState()

    // Sequential guide: pick the first document that has not yet been completed.
    // Re-derived on every recomposition so a new completion advances the UI to
    // the next slot.
    val activeDocument: DocumentAiDocument? =
        documents.firstOrNull { it.documentKey !in completedKeys }
    // Index of the active slot, found by key and used for the 1-based pill; -1 when there is no
    // active slot. Example: keys [a, b, c] with completed {a} give activeDocument b and
    // activeIndex 1, shown as "2 / 3". With {a, b, c} completed, activeDocument is null and the
    // index is -1.
    val activeIndex = activeDocument?.let { doc ->
        documents.indexOfFirst { it.documentKey == doc.documentKey }
    } ?: -1

    // Each selection value is kept as a raw MutableState, so it can be passed to the top-level
    // helpers and click handlers, and also as a delegated var for reading here; both refer to the
    // same state object. Because this uses remember and not rememberSaveable, the selection is
    // lost when the composable leaves the composition or the activity is recreated.
    val selectedImageState = remember { mutableStateOf<Bitmap?>(null) }
    var selectedImage by selectedImageState
    val selectedDataState = remember { mutableStateOf<ByteArray?>(null) }
    var selectedData by selectedDataState
    val selectedMimeTypeState = remember { mutableStateOf<String?>(null) }
    var selectedMimeType by selectedMimeTypeState
    val selectedFileTypeState = remember { mutableStateOf<FileTypeCategory?>(null) }
    var selectedFileType by selectedFileTypeState
    // Only a read delegate is created for the dialog flag; all writes go through the state object
    // itself.
    val showPickerDialogState = remember { mutableStateOf(false) }
    val showPickerDialog by showPickerDialogState

    // A file with no preview bitmap counts as selected only when its category's shouldShowIcon is
    // true, which lets the action area still offer Confirm for such files.
    val hasSelection = selectedImage != null || selectedFileType?.shouldShowIcon == true

    // Resets all four selection values together, so no value from a previous file outlives the
    // others.
    fun clearSelection() {
        selectedImage = null
        selectedData = null
        selectedMimeType = null
        selectedFileType = null
    }

    // Clear the local selection whenever the completed set changes, so the preview
    // card doesn't keep showing the previous file under the next slot.
    LaunchedEffect(completedKeys) {
        // Keyed on completedKeys, this runs on first composition and again whenever the set
        // differs from the previous one, dropping any file picked for a slot that has just
        // completed.
        clearSelection()
    }

    // GetContent yields a null Uri when the user backs out, and the let below skips that case.
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            try {
                // openInputStream can return null; the safe call then skips decoding and leaves
                // the selection untouched.
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    val bitmap = BitmapFactory.decodeStream(inputStream)
                    // If the stream is not a decodable image, decodeStream returns null and
                    // nothing changes, including the rejection.
                    if (bitmap != null) {
                        // The old rejection is cleared as soon as a decodable image arrives,
                        // before compression, so the error banner gives way to the new choice.
                        uploadManager.clearRejection()
                        val compressed = ImageProcessor.compressForFileUpload(bitmap)
                        // All four values are set only when compression produced bytes, so a
                        // failed compression leaves the previous selection whole rather than half
                        // replaced.
                        if (compressed != null) {
                            selectedImage = bitmap
                            selectedData = compressed
                            selectedMimeType = "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        }
                    }
                }
            } catch (e: Exception) {
                // Only the exception message is logged, and only while SdkLogger is enabled; the
                // user gets no feedback and the selection stays as it was.
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[DocumentAiStepView] Photo picker error: " + e.message)
                }
            }
        }
    }

    // OpenDocument also returns a null Uri on cancel.
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = androidx.activity.result.contract.ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            try {
                // The MIME type comes from the content provider rather than the bytes, and it
                // decides the branch below; a null or unlisted type still reads the file but
                // selects nothing.
                val mime = context.contentResolver.getType(uri)
                context.contentResolver.openInputStream(it)?.use { inputStream ->
                    val data = inputStream.readBytes()
                    // The rejection is cleared for any readable file, even one whose type then
                    // matches no branch.
                    uploadManager.clearRejection()
                    when {
                        // PDFs are kept as raw bytes with no preview bitmap; selectedImage is
                        // nulled so a previous photo's preview does not linger.
                        mime == "application/pdf" -> {
                            selectedImage = null
                            selectedData = data
                            selectedMimeType = mime
                            selectedFileType = FileTypeCategory.PDF
                        }
                        // Example: "image/png" is decoded, recompressed and stored as
                        // "image/jpeg", while "image/tiff" keeps its original bytes and type.
                        mime?.startsWith("image/") == true -> {
                            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
                            // TIFF bytes and type are kept unchanged, and the decoded bitmap,
                            // which may be null, is stored as-is for the preview.
                            if (mime == "image/tiff") {
                                selectedImage = bitmap
                                selectedData = data
                                selectedMimeType = mime
                                selectedFileType = FileTypeCategory.TIFF
                            } else if (bitmap != null) {
                                selectedImage = bitmap
                                val compressed = ImageProcessor.compressForFileUpload(bitmap)
                                // Data, type and category change only when compression yields
                                // bytes.
                                if (compressed != null) {
                                    selectedData = compressed
                                    selectedMimeType = "image/jpeg"
                                    selectedFileType = FileTypeCategory.IMAGE
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) {
                    Log.e("DiditSDK", "[DocumentAiStepView] Document picker error: " + e.message)
                }
            }
        }
    }

    ScreenContainer(modifier = modifier) {
        // The header shows 1-based progress: currentFeatureIndex 0 with totalFeatures 3 reads as
        // step 1 of 3.
        FeatureStepsHeader(
            currentStep = currentFeatureIndex + 1,
            totalSteps = totalFeatures,
            onClose = onClose,
        )

        // weight(1f) gives the scrolling content the space left over after the header and the
        // action area, so the action area stays pinned at the bottom.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // Title + description
            Column(
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            ) {
                Text(
                    text = stringResource(R.string.document_ai_title),
                    style = DiditTypography.title,
                    color = ThemeManager.primary,
                )

                // The document count is passed as the format argument of the description string.
                Text(
                    text = stringResource(R.string.document_ai_description_count, documents.size),
                    style = DiditTypography.body,
                    color = ThemeManager.secondary,
                )
            }

            // Required documents list — surfaces the whole set so the user has
            // context for the "3/5" indicator and the card below.
            if (documents.isNotEmpty()) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                ) {
                    // Row flags come from completedKeys and the active key; because the active
                    // document is chosen from keys that are not completed, no row gets both flags.
                    documents.forEachIndexed { index, document ->
                        DocumentRow(
                            document = document,
                            index = index,
                            isCompleted = document.documentKey in completedKeys,
                            isActive = document.documentKey == activeDocument?.documentKey,
                        )
                    }
                }
            }

            // Active document upload card — only the current slot is shown.
            // Once every slot is completed, this card disappears.
            if (activeDocument != null) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // activeIndex is at least 0 here, because activeDocument is non-null and
                        // was taken from documents.
                        PillLabel(
                            text = "${activeIndex + 1} / ${documents.size}",
                            color = ThemeManager.pillText,
                            background = ThemeManager.surface2,
                        )
                        Text(
                            text = activeDocument.title,
                            style = DiditTypography.body,
                            color = ThemeManager.primary,
                        )
                    }

                    // The field list appears only when non-empty, with each name mapped through
                    // DocumentAiStepViewFieldName and joined with commas.
                    if (activeDocument.fields.isNotEmpty()) {
                        Text(
                            text = stringResource(R.string.document_ai_extracted_fields) + " " + activeDocument.fields.joinToString(", ", transform = DocumentAiStepViewFieldName),
                            style = DiditTypography.caption,
                            color = ThemeManager.secondary,
                        )
                    }

                    // onTap receives a handler built from the dialog flag state, and onRemove one
                    // built from all four selection states; the card itself reads the current
                    // bitmap, category and upload flag.
                    DocumentUploadCard(
                        titleText = stringResource(R.string.document_ai_upload_your_doc, activeDocument.title),
                        subtitleText = stringResource(R.string.document_choose_from_device),
                        allowedTypesText = allowedTypesText(activeDocument) + " \u00b7 " + stringResource(R.string.document_ai_max_file_size),
                        selectedImage = selectedImage,
                        selectedFileType = selectedFileType,
                        isUploading = isUploading,
                        onTap = DocumentAiStepViewShowPickerOnCardTap(showPickerDialogState),
                        onRemove = DocumentAiStepViewRemoveSelection(selectedImageState,
                            selectedDataState, selectedMimeTypeState, selectedFileTypeState),
                    )
                }
            }
        }

        // Action area: buttons adapt to whether a file is selected yet.
        Column(
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            ButtonSeparator()

            // Branch order sets priority: a rejection shows even during an upload or with a file
            // selected, and an upload in progress hides Cancel and Confirm.
            when {
                rejectionMessage != null -> {
                    // rejectionMessage is a delegated property, so Kotlin cannot smart-cast it
                    // after the null check; the !! restates that check.
                    ErrorBanner(rejectionMessage!!)
                    // Try again receives the manager together with all four selection states.
                    PrimaryButton(
                        text = stringResource(R.string.common_try_again),
                        onClick = DocumentAiStepViewClearRejectionAndSelection(uploadManager, selectedImageState,
                            selectedDataState, selectedMimeTypeState, selectedFileTypeState),
                    )
                }

                isUploading -> {
                    // Shown disabled with its loading flag set while the manager reports an
                    // upload.
                    PrimaryButton(
                        text = stringResource(R.string.document_ai_uploading),
                        onClick = DocumentAiStepViewUploadingNoOp,
                        enabled = false,
                        loading = true,
                    )
                }

                hasSelection -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.common_cancel),
                            onClick = DocumentAiStepViewCancelSelection(selectedImageState,
                                selectedDataState, selectedMimeTypeState, selectedFileTypeState),
                            modifier = Modifier.weight(1f),
                        )
                        // Confirm is built from the active document, the scope, the bytes and MIME
                        // states and the manager; the bitmap and category states are not passed to
                        // it.
                        PrimaryButton(
                            text = stringResource(R.string.document_confirm),
                            onClick = DocumentAiStepViewUploadDocument(activeDocument, scope,
                                selectedDataState, selectedMimeTypeState, uploadManager),
                            modifier = Modifier.weight(1f),
                        )
                    }
                }

                else -> {
                    // With no active document, which happens once every slot is completed or the
                    // list is empty, the upload button is disabled.
                    PrimaryButton(
                        text = stringResource(R.string.document_ai_upload),
                        onClick = DocumentAiStepViewShowPickerFromUploadButton(showPickerDialogState),
                        enabled = activeDocument != null,
                    )
                }
            }

            PoweredByView()
        }
    }

    // The dialog is composed after ScreenContainer and outside it; dismissing it only resets the
    // flag.
    if (showPickerDialog) {
        // The confirm slot's action is built from the photo launcher and the dialog state, and the
        // dismiss slot's from the document launcher and the dialog state.
        SdkAlertDialog(
            onDismissRequest = { setShowPickerDialog(showPickerDialogState, false) },
            confirmButton = {
                TextButton(
                    onClick = DocumentAiStepViewPickPhoto(photoPickerLauncher, showPickerDialogState),
                    content = ComposableSingletons.lambda_1,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = DocumentAiStepViewPickDocument(documentPickerLauncher, showPickerDialogState),
                    content = ComposableSingletons.lambda_2,
                )
            },
            title = ComposableSingletons.lambda_3,
        )
    }
}

@Composable
private fun DocumentRow(
    document: DocumentAiDocument,
    index: Int,
    isCompleted: Boolean,
    isActive: Boolean,
) {
    // A row is pending when it is neither active nor completed; pending rows draw their title and
    // description at 60% alpha.
    val isPending = !isActive && !isCompleted
    // Active is tested first, so a row flagged as both active and completed gets the active border
    // at 0.4 alpha; completed rows use 0.15 and pending rows 0.1.
    val borderAlpha = when {
        isActive -> 0.4f
        isCompleted -> 0.15f
        else -> 0.1f
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                ThemeManager.pillText.copy(alpha = borderAlpha),
                RoundedCornerShape(DiditDimensions.radiusMedium),
            )
            .padding(DiditDimensions.spacingMD),
        horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        verticalAlignment = Alignment.Top,
    ) {
        // index is zero-based, and StatusBadge adds one when it shows it.
        StatusBadge(index, isCompleted, isActive)

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS),
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = document.title,
                    style = DiditTypography.body,
                    color = ThemeManager.primary.copy(alpha = if (isPending) 0.6f else 1f),
                )
                StatusPill(isCompleted, isActive)
            }
            // Empty descriptions are skipped so the row has no blank caption line.
            if (document.description.isNotEmpty()) {
                Text(
                    text = document.description,
                    style = DiditTypography.caption,
                    color = ThemeManager.secondary.copy(alpha = if (isPending) 0.6f else 1f),
                )
            }
        }
    }
}

@Composable
private fun StatusBadge(index: Int, isCompleted: Boolean, isActive: Boolean) {
    // Badge background: completed uses the button colour, active the solid surface, and pending
    // the surface at half alpha.
    val bg = when {
        isCompleted -> ThemeManager.button1
        isActive -> ThemeManager.surface2
        else -> ThemeManager.surface2.copy(alpha = 0.5f)
    }
    Box(
        modifier = Modifier
            .size(32.dp)
            .background(bg, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        when {
            isCompleted -> Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.buttonText1,
            )
            // Example: index 2 on the active row shows "3".
            isActive -> Text(
                text = "${index + 1}",
                style = DiditTypography.caption,
                color = ThemeManager.pillText
            )
            else -> Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = ThemeManager.pillText.copy(alpha = 0.4f),
            )
        }
    }
}

@Composable
private fun StatusPill(isCompleted: Boolean, isActive: Boolean) {
    when {
        // Labels follow the same test order as the badge, with completed ahead of active; pending
        // is drawn with faded text and background.
        isCompleted -> PillLabel(stringResource(R.string.document_ai_uploaded), ThemeManager.button1, ThemeManager.button1.copy(alpha = 0.15f))
        isActive -> PillLabel(stringResource(R.string.document_ai_required_now), ThemeManager.pillText, ThemeManager.surface2)
        else -> PillLabel(stringResource(R.string.document_ai_next), ThemeManager.pillText.copy(alpha = 0.5f), ThemeManager.surface2.copy(alpha = 0.4f))
    }
}

@Composable
private fun PillLabel(text: String, color: Color, background: Color) {
    // Shared by the row status pills and the "n / total" indicator, with 2dp vertical padding so
    // the pill stays close to the text height.
    Text(
        text = text,
        color = color,
        style = DiditTypography.smallCaption,
        modifier = Modifier
            .background(background, RoundedCornerShape(DiditDimensions.radiusLarge))
            .padding(horizontal = DiditDimensions.spacingSM, vertical = 2.dp),
    )
}

@Composable
private fun ErrorBanner(message: String) {
    // Red at 10% alpha sits behind an error-coloured icon and text; the text takes the remaining
    // width through weight(1f), so long messages wrap beside the icon.
    Row(
        modifier = Modifier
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
            text = message,
            style = DiditTypography.caption,
            color = DiditColors.error,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Start,
        )
    }
}

/**
 * Top-level writer for the dialog flag, used by the dialog's onDismissRequest.
 */
internal fun setShowPickerDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Performs the same four-way reset as the local clearSelection, but on the raw state objects, so
 * it can be called outside the composable.
 */
internal fun clearSelection(
    image: MutableState<Bitmap?>,
    data: MutableState<ByteArray?>,
    mimeType: MutableState<String?>,
    fileType: MutableState<FileTypeCategory?>,
) {
    image.value = null
    data.value = null
    mimeType.value = null
    fileType.value = null
}

/**
 * Returns whatever the state holds, which is null when nothing is selected.
 */
internal fun getSelectedData(state: MutableState<ByteArray?>): ByteArray? = state.value

internal fun getSelectedMimeType(state: MutableState<String?>): String? = state.value

/**
 * The document's allowed types go through DocumentAiMimeTypes.normalize before displayLabel builds
 * the text shown on the upload card.
 */
private fun allowedTypesText(document: DocumentAiDocument): String {
    val normalized = DocumentAiMimeTypes.normalize(document.allowedFileTypes)
    return DocumentAiMimeTypes.displayLabel(normalized)
}
