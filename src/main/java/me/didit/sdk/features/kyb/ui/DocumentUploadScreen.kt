/*
 * Renders the business-verification document step: it walks through the coordinator's required
 * document groups one at a time, lets the user pick an image or PDF for the first unfinished
 * group, and uploads it. The selection lives in remembered MutableState holders. The screen passes
 * those holders into top-level helpers, so clearSelection and doUpload change the same state the
 * UI reads. Picking a file fills in the bytes, the MIME type, the category and, for images, a
 * preview bitmap. Confirm hands these to doUpload, which writes a temp file to the cache, calls
 * the coordinator and, on success, adds groups to the completed set, which moves the active group
 * forward. Errors from picking or uploading go into a local error that outranks the coordinator's
 * own error and switches the bottom bar to a retry button.
 */
package me.didit.sdk.features.kyb.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.content.Context
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.document.components.DocumentUploadCard
import me.didit.sdk.features.document.components.FileTypeCategory
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.DocumentGroupCard
import me.didit.sdk.features.kyb.components.DocumentRequirementsCard
import me.didit.sdk.features.kyb.components.GroupState
import me.didit.sdk.features.kyb.components.getDocumentGroupLabel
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
import java.io.File
import java.io.FileOutputStream

/**
 * Collects the coordinator's loading and error flows as state, so the bottom bar recomposes as an
 * upload starts and ends. currentStep and totalSteps only feed the header, and onClose is passed
 * through unchanged.
 */
@Composable
fun DocumentUploadScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // The groups are fetched once and kept across recompositions, so their order fixes the order
    // of the steps. The subtype config and requirements below are read again on every
    // recomposition.
    val requiredGroups = remember { coordinator.getRequiredDocumentGroups() }
    val subtypeConfig = coordinator.getSessionStepData()?.kybDocumentSubtypeConfig
    val requirements = coordinator.getSessionStepData()?.kybDocumentRequirements

    // Track completed groups
    val completedGroupsState = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Holds group keys. Only doUpload's success path writes to it, and only by adding keys. The
    // holder itself is passed to helpers, so they write the same state this screen reads.
    var completedGroups by completedGroupsState

    // File selection state (for upload flow)
    val selectedFileDataState = remember { mutableStateOf<ByteArray?>(null) }
    // These bytes are what gets uploaded. selectedImage is only a preview and stays null for PDFs.
    var selectedFileData by selectedFileDataState
    val selectedMimeTypeState = remember { mutableStateOf<String?>(null) }
    var selectedMimeType by selectedMimeTypeState
    val selectedFileTypeState = remember { mutableStateOf<FileTypeCategory?>(null) }
    var selectedFileType by selectedFileTypeState
    val selectedImageState = remember { mutableStateOf<Bitmap?>(null) }
    var selectedImage by selectedImageState
    // Set by both pickers and by doUpload on failure. Cleared by clearSelection and at the start
    // of each upload.
    val localUploadErrorState = remember { mutableStateOf<String?>(null) }
    var localUploadError by localUploadErrorState

    // Photo/Document picker dialog
    val showPickerDialogState = remember { mutableStateOf(false) }
    var showPickerDialog by showPickerDialogState

    // A local upload error takes precedence over the coordinator's error.
    val displayError = localUploadError ?: errorMessage

    val totalGroupCount = requiredGroups.size

    // The active group is the first required group that is not completed yet.
    val activeGroup = requiredGroups.firstOrNull { it !in completedGroups }
    // Example: with groups [g1, g2, g3] and g1 completed, the active group is g2 at index 1, so
    // the pill reads 2 / 3. Once every group is completed, the active group is null, the index is
    // -1 and the label is empty, which hides the upload card and disables the upload button.
    val activeGroupIndex = if (activeGroup != null) requiredGroups.indexOf(activeGroup) else -1
    val activeGroupLabel = if (activeGroup != null) {
        getDocumentGroupLabel(activeGroup)
    } else ""

    // A PDF has no preview bitmap, so its category alone counts as a selection. This value decides
    // whether Cancel and Confirm replace the upload button.
    val hasSelection = selectedImage != null || (selectedFileType == FileTypeCategory.PDF)

    // Local shorthand bound to this screen's state holders, used by both picker callbacks.
    fun clearSelection() = clearSelection(
        coordinator, selectedFileDataState, selectedMimeTypeState, selectedFileTypeState, selectedImageState, localUploadErrorState
    )

    // Photo picker launcher
    val photoPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri: Uri? ->
        uri?.let {
            // GetContent delivers null when the user backs out, and then nothing changes. Any
            // exception while reading the URI is logged when logging is on and shown as the
            // generic upload error.
            try {
                val inputStream = context.contentResolver.openInputStream(it)
                inputStream?.use { stream ->
                    val bitmap = BitmapFactory.decodeStream(stream)
                    // Decoding first checks that the content is a readable image. The selection is
                    // cleared only after decoding succeeds, so a failed decode keeps any earlier
                    // pick.
                    if (bitmap != null) {
                        clearSelection()
                        selectedImage = bitmap
                        // Decoding used up the first stream, so the URI is opened again to read
                        // the original bytes. Those bytes are uploaded, not a re-encoded bitmap.
                        val fileInputStream = context.contentResolver.openInputStream(it)
                        val bytes = fileInputStream?.use { fis -> fis.readBytes() }
                        if (bytes != null) {
                            selectedFileData = bytes
                            val mime = context.contentResolver.getType(it)
                            // If the resolver reports no type, the image is labelled image/jpeg,
                            // which also makes doUpload choose the .jpg extension.
                            selectedMimeType = mime ?: "image/jpeg"
                            selectedFileType = FileTypeCategory.IMAGE
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybDocUpload] Photo picker error: ${e.message}")
                localUploadError = context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

    // Document picker launcher
    val documentPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        uri?.let {
            // Unlike the photo path, this one reads the bytes and clears the selection before
            // checking the type.
            try {
                val mime = context.contentResolver.getType(it)
                val inputStream = context.contentResolver.openInputStream(it)
                inputStream?.use { stream ->
                    val bytes = stream.readBytes()
                    clearSelection()
                    // Only PDFs and decodable images are accepted. Any other type, or an image
                    // that fails to decode, leaves the selection empty and shows no error.
                    if (mime == "application/pdf") {
                        selectedFileData = bytes
                        selectedMimeType = mime
                        selectedFileType = FileTypeCategory.PDF
                    } else if (mime?.startsWith("image/") == true) {
                        // PDFs get no bitmap; images get one for the preview card.
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        if (bitmap != null) {
                            selectedImage = bitmap
                            selectedFileData = bytes
                            selectedMimeType = mime
                            selectedFileType = FileTypeCategory.IMAGE
                        }
                    }
                }
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybDocUpload] Document picker error: ${e.message}")
                localUploadError = context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

    // The layout is a header, a weighted scrolling middle and a fixed bottom bar, so the action
    // buttons stay visible however long the group list grows.
    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = DiditDimensions.spacingXL)
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onBack = DocumentUploadScreenGoBackToResults(coordinator),
            onClose = onClose
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            Text(
                text = stringResource(R.string.kyb_documents_title),
                style = DiditTypography.title,
                color = ThemeManager.primary
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // The description is formatted with the number of required groups.
            Text(
                text = stringResource(R.string.kyb_documents_description, totalGroupCount),
                style = DiditTypography.body,
                color = ThemeManager.secondary
            )
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Document requirements
            DocumentRequirementsCard(requirements = requirements)

            // Document group list
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each card's state follows from completedGroups and activeGroup. Completed groups
                // show as done, the single active group shows as open, and every other incomplete
                // group shows as locked. Because the active group is the first incomplete one, the
                // locked groups all come after it.
                requiredGroups.forEachIndexed { index, group ->
                    val state = if (group in completedGroups) {
                        GroupState.COMPLETED
                    } else if (group == activeGroup) {
                        GroupState.ACTIVE
                    } else {
                        GroupState.LOCKED
                    }
                    DocumentGroupCard(
                        groupLabel = getDocumentGroupLabel(group),
                        groupKey = group,
                        subtypeConfig = subtypeConfig,
                        index = index,
                        state = state
                    )
                }
            }
            Spacer(modifier = Modifier.height(DiditDimensions.spacingXL))

            // Upload card
            if (activeGroup != null) {
                // Shown only while a group remains. The pill numbers groups from one, so index 0
                // reads 1 / N.
                Row(
                    modifier = Modifier.padding(bottom = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = "${activeGroupIndex + 1} / $totalGroupCount",
                        modifier = Modifier
                            .background(ThemeManager.surface2, CircleShape)
                            .padding(horizontal = 10.dp, vertical = 3.dp),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = ThemeManager.pillText
                    )
                    Text(
                        text = activeGroupLabel,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = ThemeManager.primary
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))

                // The group label is lowercased so it reads naturally inside the sentence of the
                // upload title.
                val uploadTitle = stringResource(
                    R.string.kyb_documents_upload_your_doc,
                    activeGroupLabel.lowercase()
                )
                // isLoading comes from the coordinator, so the card reflects an upload in
                // progress. onTap and onRemove are built by helpers that receive the dialog flag
                // and the same selection holders this screen uses.
                DocumentUploadCard(
                    titleText = uploadTitle,
                    subtitleText = stringResource(R.string.kyb_documents_choose_from_device),
                    allowedTypesText = stringResource(R.string.kyb_documents_allowed_types),
                    selectedImage = selectedImage,
                    selectedFileType = selectedFileType,
                    isUploading = isLoading,
                    onTap = DocumentUploadScreenShowPickerDialog(showPickerDialogState),
                    onRemove = DocumentUploadScreenClearSelectionOnRemove(
                        coordinator,
                        selectedFileDataState,
                        selectedMimeTypeState,
                        selectedFileTypeState,
                        selectedImageState,
                        localUploadErrorState
                    )
                )
            }
            Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        }

        // Bottom bar: Confirm/Cancel / Upload Document / Error retry
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = DiditDimensions.spacingSM, bottom = DiditDimensions.spacingSM),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The error row and the retry button below use the same condition, so they appear
            // together. The row always shows the generic upload-error text, not the contents of
            // displayError.
            when {
                // While an upload is running, errors are held back and the busy button is shown
                // instead.
                displayError != null && !isLoading -> {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                DiditColors.error.copy(alpha = 0.2f),
                                RoundedCornerShape(ThemeManager.radiusButton)
                            )
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            Icons.Default.Error,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = DiditColors.error
                        )
                        Text(
                            text = stringResource(R.string.kyb_documents_upload_error),
                            color = DiditColors.error,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
            when {
                // Branches are checked in order: an error wins over a selection, and a selection
                // wins over the default upload button.
                displayError != null && !isLoading -> {
                    PrimaryButton(
                        text = stringResource(R.string.kyb_documents_try_again),
                        onClick = DocumentUploadScreenClearSelectionOnTryAgain(
                            coordinator,
                            selectedFileDataState,
                            selectedMimeTypeState,
                            selectedFileTypeState,
                            selectedImageState,
                            localUploadErrorState
                        ),
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                // Reached only when there is no error to show and nothing is loading. The Confirm
                // helper receives the active group as it is at this composition, along with every
                // holder doUpload needs.
                hasSelection && !isLoading -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        SecondaryButton(
                            text = stringResource(R.string.kyb_documents_cancel),
                            onClick = DocumentUploadScreenClearSelectionOnCancel(
                                coordinator,
                                selectedFileDataState,
                                selectedMimeTypeState,
                                selectedFileTypeState,
                                selectedImageState,
                                localUploadErrorState
                            ),
                            modifier = Modifier.weight(1f)
                        )
                        PrimaryButton(
                            text = stringResource(R.string.kyb_documents_confirm),
                            onClick = DocumentUploadScreenConfirmUpload(
                                activeGroup,
                                coordinator,
                                scope,
                                selectedFileDataState,
                                selectedMimeTypeState,
                                localUploadErrorState,
                                context,
                                completedGroupsState,
                                selectedFileTypeState,
                                selectedImageState
                            ),
                            modifier = Modifier.weight(1f)
                        )
                    }
                }
                else -> {
                    // This default branch covers both the idle state and the uploading state.
                    // During an upload, the button shows the uploading text and its loading
                    // indicator and cannot be pressed.
                    val buttonText = if (isLoading) {
                        stringResource(R.string.kyb_documents_uploading)
                    } else {
                        stringResource(R.string.kyb_documents_upload_button)
                    }

                    // The button is also disabled once all groups are complete, because
                    // activeGroup is then null.
                    val buttonEnabled = activeGroup != null && !isLoading
                    PrimaryButton(
                        text = buttonText,
                        onClick = DocumentUploadScreenShowPickerDialogForActiveGroup(activeGroup, showPickerDialogState),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = buttonEnabled,
                        loading = isLoading
                    )
                }
            }

            PoweredByView(modifier = Modifier.fillMaxWidth())
        }
    }

    // Photo/Document picker dialog
    if (showPickerDialog) {
        // The dialog is shown while the flag is true, and dismissing it clears the flag. Its
        // confirm slot leads to the photo picker and its dismiss slot to the file browser, each
        // through a helper given the matching launcher and the dialog flag.
        SdkAlertDialog(
            onDismissRequest = { showPickerDialog = false },
            confirmButton = {
                TextButton(
                    onClick = DocumentUploadScreenOpenPhotoLibrary(photoPickerLauncher, showPickerDialogState)
                ) {
                    Text(
                        text = stringResource(R.string.kyb_documents_photo_library),
                        color = ThemeManager.primary,
                        style = DiditTypography.caption
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = DocumentUploadScreenBrowseFiles(documentPickerLauncher, showPickerDialogState)
                ) {
                    Text(
                        text = stringResource(R.string.kyb_documents_browse),
                        color = ThemeManager.primary,
                        style = DiditTypography.caption
                    )
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.kyb_documents_choose_from_device),
                    color = ThemeManager.primary,
                    style = DiditTypography.title
                )
            },
            text = null
        )
    }
}

/**
 * Writes the dialog flag straight into its holder. Any composable that reads that holder
 * recomposes with the new value.
 */
internal fun setShowPickerDialog(showPickerDialog: MutableState<Boolean>, value: Boolean) {
    showPickerDialog.value = value
}

/**
 * Resets every part of the current selection and both error sources to empty. It does not touch
 * completedGroups, so finished groups stay finished.
 */
internal fun clearSelection(
    coordinator: KybCoordinator,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
    localUploadError: MutableState<String?>,
) {
    selectedFileData.value = null
    selectedMimeType.value = null
    selectedFileType.value = null
    selectedImage.value = null
    localUploadError.value = null
    // Clearing the coordinator's error as well means a new pick or a successful upload also
    // removes a server error from displayError.
    coordinator.clearError()
}

// Upload logic
internal fun doUpload(
    currentActiveGroup: String?,
    coordinator: KybCoordinator,
    scope: CoroutineScope,
    selectedFileData: MutableState<ByteArray?>,
    selectedMimeType: MutableState<String?>,
    localUploadErrorState: MutableState<String?>,
    context: Context,
    completedGroupsState: MutableState<Set<String>>,
    selectedFileType: MutableState<FileTypeCategory?>,
    selectedImage: MutableState<Bitmap?>,
) {
    // These delegated vars read and write the holders' current values. The success callback below
    // therefore sees completedGroups as it is when the upload returns, not as it was when Confirm
    // was pressed.
    var completedGroups by completedGroupsState
    var localUploadError by localUploadErrorState
    fun clearSelection() = clearSelection(
        coordinator, selectedFileData, selectedMimeType, selectedFileType, selectedImage, localUploadErrorState
    )
    // Nothing is uploaded, and no error is set, unless both bytes and a MIME type are selected.
    val fileData = selectedFileData.value ?: return
    val mime = selectedMimeType.value ?: return

    // Both error sources are cleared before launching, so the error row and retry button disappear
    // as the upload begins.
    coordinator.clearError()
    localUploadError = null

    // The coroutine runs in the screen's remembered scope, so it is cancelled if the screen leaves
    // composition.
    scope.launch {
            // The extension is chosen by substring, with pdf checked first. For example,
            // application/pdf gives .pdf, image/png gives .png, image/webp gives .webp, and
            // anything else, such as image/jpeg or image/heic, gives .jpg.
            val ext = when {
                mime.contains("pdf") -> ".pdf"
                mime.contains("png") -> ".png"
                mime.contains("webp") -> ".webp"
                else -> ".jpg"
            }
            try {
                // createTempFile inserts a unique part between the kyb_doc_ prefix and the
                // extension, so repeated uploads do not overwrite each other in the cache
                // directory.
                val tempFile = File.createTempFile("kyb_doc_", ext, context.cacheDir)
                FileOutputStream(tempFile).use { it.write(fileData) }

                if (SdkLogger.isEnabled) Log.i("DiditSDK", "[KybDocUpload] Uploading file: ${tempFile.name}, size=${tempFile.length()}, mime=$mime")

                // Groups approved by the server are marked complete; without a group
                // breakdown in the response, the active group is marked complete.
                coordinator.uploadDocuments(listOf(tempFile))
                    .onSuccess { response ->
                        val updated = completedGroups.toMutableSet()
                        // Example: completed {g1} and a response with g2 approved 1 and g3
                        // approved 0 gives {g1, g2}. Groups are only ever added, and a group the
                        // server approved counts even if it was not the active one.
                        val respGroups = response.documentGroups
                        if (respGroups != null) {
                            for ((groupKey, result) in respGroups) {
                                if (result.approved > 0) updated.add(groupKey)
                            }
                        } else if (currentActiveGroup != null) {
                            // currentActiveGroup was captured when the Confirm handler was built,
                            // so this is the group that was shown at that moment.
                            updated.add(currentActiveGroup)
                        }
                        // Assigning a new set, rather than changing the old one, is what lets
                        // Compose see the change and move the active group forward.
                        completedGroups = updated
                        // Clearing happens only on success, so after a failure the picked file
                        // stays in place alongside the error.
                        clearSelection()
                    }
                    .onFailure { e ->
                        localUploadError = e.message ?: context.getString(R.string.kyb_documents_upload_error)
                    }
                // The temp file is removed once the upload call has returned, whatever its
                // outcome.
                tempFile.delete()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled) Log.e("DiditSDK", "[KybDocUpload] Upload failed: ${e.message}")
                // Exceptions thrown in this block, such as while creating or writing the temp
                // file, are reported the same way as a failed upload: the exception's message if
                // it has one, otherwise the generic upload error.
                localUploadError = e.message ?: context.getString(R.string.kyb_documents_upload_error)
            }
        }
    }

