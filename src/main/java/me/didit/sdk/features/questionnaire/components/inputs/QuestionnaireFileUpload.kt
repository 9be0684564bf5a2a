/*
 * Collects files for one questionnaire answer from three Activity Result launchers: camera, photo
 * picker and document picker. Each result is read by readPickedFile into a display name, MIME type
 * and bytes, then passed to a callback built from the pending-file state holders. The password
 * dialog's confirm action later reads those same holders. The answer list belongs to the caller:
 * this composable only calls onFilesChange with a new list, so added or removed files appear only
 * once the caller passes the updated files back in.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLConnection
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireFileInfo
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.ui.components.SdkAlertDialog
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * File / image upload for questionnaire questions.
 *
 * Files are taken with the camera, picked from the gallery or chosen as documents, up to the
 * question's max_files. Each picked file asks for an optional password (encrypted PDFs) before it
 * is added to the answer.
 */
@Composable
fun QuestionnaireFileUpload(
    question: QuestionnaireQuestion,
    files: List<QuestionnaireFileInfo>,
    onFilesChange: (List<QuestionnaireFileInfo>) -> Unit,
) {
    val context = LocalContext.current
    val isImageType = question.type == QuestionType.IMAGE
    // For example, with maxFiles 3 and two files, 2 < 3 and the add tile shows; once a third file
    // arrives through files, the tile is no longer composed.
    val canAddMore = files.size < question.maxFiles

    val showSourceSheet = remember { mutableStateOf(false) }
    // TakePicture reports only a Boolean, so the URI the photo is written to has to be remembered
    // here before launch and read back in the result callback.
    val cameraImageUri = remember { mutableStateOf<Uri?>(null) }
    // The pending holders carry one picked file from a launcher callback to the password dialog;
    // they survive recomposition, so the dialog can be shown on a later frame than the pick.
    val pendingFileUri = remember { mutableStateOf<Uri?>(null) }
    val pendingFileName = remember { mutableStateOf("") }
    val pendingFileMimeType = remember { mutableStateOf("") }
    val pendingFileData = remember { mutableStateOf<ByteArray?>(null) }
    val showPasswordDialog = remember { mutableStateOf(false) }
    val passwordText = remember { mutableStateOf("") }

    // All three callbacks are built from the same pending holders and the dialog flag; the
    // launchers below invoke them with true, the URI and the name, MIME type and bytes read from
    // it.
    val onCameraFile = QuestionnaireFileUploadSetPendingCameraFile(
        pendingFileUri, pendingFileName, pendingFileMimeType, pendingFileData, showPasswordDialog
    )
    val onGalleryFile = QuestionnaireFileUploadSetPendingGalleryFile(
        pendingFileUri, pendingFileName, pendingFileMimeType, pendingFileData, showPasswordDialog
    )
    val onDocumentFile = QuestionnaireFileUploadSetPendingDocumentFile(
        pendingFileUri, pendingFileName, pendingFileMimeType, pendingFileData, showPasswordDialog
    )

    // A cancelled or failed capture (success false), or no remembered URI, drops the result
    // without any message.
    val cameraLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        val uri = cameraImageUri.value
        if (success && uri != null) {
            // "image/jpeg" is used only when neither the content resolver nor the file name yields
            // a type.
            context.readPickedFile(uri, "image/jpeg")?.let { (name, mime, data) -> onCameraFile(true, uri, name, mime, data) }
        }
    }
    // PickVisualMedia returns null when the user backs out of the picker, and then nothing
    // changes.
    val galleryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            context.readPickedFile(uri, "image/jpeg")?.let { (name, mime, data) -> onGalleryFile(true, uri, name, mime, data) }
        }
    }
    // For unknown document types the fallback is "application/octet-stream". The launch helper
    // that starts this picker receives isImageType.
    val documentLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            context.readPickedFile(uri, "application/octet-stream")?.let { (name, mime, data) -> onDocumentFile(true, uri, name, mime, data) }
        }
    }

    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    Column(modifier = Modifier.fillMaxWidth()) {
        // Files already added, each with a remove button
        files.forEach { file ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeManager.surface2)
                    .padding(start = DiditDimensions.spacingMD, top = DiditDimensions.spacingXS, bottom = DiditDimensions.spacingXS),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is chosen by MIME prefix: "image/png" gets the image icon, while
                // "application/pdf" gets the document icon.
                Icon(
                    imageVector = if (file.mimeType.startsWith("image/")) Icons.Filled.Image else Icons.Filled.Description,
                    contentDescription = null,
                    modifier = Modifier.size(DiditDimensions.iconMedium),
                    tint = ThemeManager.pillText,
                )
                Spacer(modifier = Modifier.width(DiditDimensions.spacingSM))
                // weight(1f) gives the name whatever width the icon and remove button leave. Long
                // names are cut to one ellipsized line, so the button stays visible.
                Text(
                    text = file.fileName,
                    modifier = Modifier.weight(1f),
                    style = DiditTypography.body,
                    color = ThemeManager.pillText,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // files - file builds a new list without the first element equal to file and
                // leaves files untouched. The row goes away only after the caller passes that list
                // back.
                IconButton(
                    onClick = { onFilesChange(files - file) },
                    content = `ComposableSingletons$QuestionnaireFileUploadKt`.lambda_5,
                )
            }
            Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        }

        // Add button, while fewer than max_files are added
        if (canAddMore) {
            // clickable comes before padding, so the whole padded tile opens the source sheet. The
            // border uses the background colour, so it adds size without a visible outline.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(ThemeManager.surface2)
                    .border(2.dp, ThemeManager.surface2, shape)
                    .clickable { showSourceSheet.value = true }
                    .padding(DiditDimensions.spacingLG),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(DiditDimensions.iconLarge),
                    tint = ThemeManager.pillText,
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingXS))
                // With no files yet, the generic upload title is shown; after that, the label
                // reads as adding another image or file according to the question type.
                Text(
                    text = when {
                        files.isEmpty() -> stringResource(R.string.questionnaire_file_upload_title)
                        isImageType -> stringResource(R.string.questionnaire_file_add_image)
                        else -> stringResource(R.string.questionnaire_file_add_file)
                    },
                    style = DiditTypography.bodyMedium,
                    color = ThemeManager.pillText,
                )
                if (files.isEmpty()) {
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_subtitle),
                        style = DiditTypography.caption,
                        color = ThemeManager.secondary,
                        textAlign = TextAlign.Center,
                    )
                }
                Text(
                    text = stringResource(
                        if (isImageType) R.string.questionnaire_file_allowed_image else R.string.questionnaire_file_allowed_all
                    ),
                    style = DiditTypography.caption,
                    color = ThemeManager.placeholder,
                )
                // The limit hint appears only when more than one file is allowed; with maxFiles 1
                // the tile disappears after the first file anyway.
                if (question.maxFiles > 1) {
                    Text(
                        text = stringResource(R.string.questionnaire_file_upload_max_files, question.maxFiles),
                        style = DiditTypography.caption,
                        color = ThemeManager.placeholder,
                    )
                }
            }
        }
    }

    // Source choice: camera, gallery or document
    if (showSourceSheet.value) {
        // Dismissing the sheet only clears its flag; no launcher is started.
        SdkBottomSheet(onDismiss = { showSourceSheet.value = false }) {
            Column(modifier = Modifier.padding(DiditDimensions.spacingXL)) {
                Text(
                    text = stringResource(R.string.questionnaire_file_select_source),
                    style = DiditTypography.stepTitle,
                    color = ThemeManager.primary,
                )
                Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
                // The camera helper gets the context and cameraImageUri together with the
                // launcher, so the capture target and the result callback share one URI.
                FileSourceOption(
                    icon = Icons.Filled.PhotoCamera,
                    label = stringResource(R.string.questionnaire_file_upload_camera),
                    onClick = QuestionnaireFileUploadLaunchCamera(
                        context, cameraLauncher, showSourceSheet, cameraImageUri
                    ),
                )
                FileSourceOption(
                    icon = Icons.Filled.PhotoLibrary,
                    label = stringResource(R.string.questionnaire_file_upload_gallery),
                    onClick = QuestionnaireFileUploadLaunchGallery(galleryLauncher, showSourceSheet),
                )
                // isImageType is passed to the document helper, so image questions can restrict
                // what the document picker offers.
                FileSourceOption(
                    icon = Icons.Filled.Description,
                    label = stringResource(R.string.questionnaire_file_upload_document),
                    onClick = QuestionnaireFileUploadLaunchDocumentPicker(
                        documentLauncher, isImageType, showSourceSheet
                    ),
                )
            }
        }
    }

    // Optional password of the picked file (encrypted PDFs)
    if (showPasswordDialog.value) {
        // One cancel callback serves both the outside dismiss and the cancel button, so both paths
        // reset the same state.
        val onCancel = QuestionnaireFileUploadCancelPassword(showPasswordDialog, passwordText)
        // The confirm action receives onFilesChange, the files list of this composition, every
        // pending holder and passwordText. It is the step where a picked file is handed on to the
        // answer.
        SdkAlertDialog(
            onDismissRequest = onCancel,
            title = `ComposableSingletons$QuestionnaireFileUploadKt`.lambda_3,
            text = {
                Column {
                    Text(
                        text = stringResource(R.string.questionnaire_file_password_message),
                        style = DiditTypography.body,
                        color = ThemeManager.secondary,
                    )
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
                    // PasswordVisualTransformation masks only what is drawn; passwordText still
                    // holds the typed characters as plain text.
                    OutlinedTextField(
                        value = passwordText.value,
                        onValueChange = QuestionnaireFileUploadUpdatePassword(passwordText),
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                        placeholder = `ComposableSingletons$QuestionnaireFileUploadKt`.lambda_4,
                        visualTransformation = PasswordVisualTransformation(),
                        shape = RoundedCornerShape(ThemeManager.radiusButton),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = ThemeManager.surface2,
                            unfocusedContainerColor = ThemeManager.surface2,
                            cursorColor = ThemeManager.pillText,
                            focusedBorderColor = ThemeManager.surface2,
                            unfocusedBorderColor = ThemeManager.surface2,
                        ),
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = QuestionnaireFileUploadAddPendingFile(
                        pendingFileData, onFilesChange, files, pendingFileUri, pendingFileName,
                        pendingFileMimeType, passwordText, showPasswordDialog
                    ),
                    content = `ComposableSingletons$QuestionnaireFileUploadKt`.lambda_1,
                )
            },
            dismissButton = {
                TextButton(onClick = onCancel, content = `ComposableSingletons$QuestionnaireFileUploadKt`.lambda_2)
            },
        )
    }
}

/**
 * One tappable row in the source sheet. clip comes before clickable, so the press ripple keeps the
 * rounded shape.
 */
@Composable
private fun FileSourceOption(icon: ImageVector, label: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .clickable(onClick = onClick)
            .padding(vertical = DiditDimensions.spacingMD),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(DiditDimensions.iconLarge),
            tint = ThemeManager.pillText,
        )
        Spacer(modifier = Modifier.width(DiditDimensions.spacingMD))
        Text(text = label, style = DiditTypography.body, color = ThemeManager.pillText)
    }
}

/** A new empty file in the cache directory for the camera to write its photo to. */
internal fun Context.createTempImageUri(): Uri {
    // createTempFile puts a unique part between the prefix and the suffix, so each capture gets
    // its own file in cacheDir. Nothing here deletes these files.
    val file = File.createTempFile("questionnaire_photo_", ".jpg", cacheDir)
    // The authority is the host's package name plus ".didit.fileprovider", so it differs per app
    // and must match the provider the app registers.
    return FileProvider.getUriForFile(this, "$packageName.didit.fileprovider", file)
}

/** Reads a picked file: its display name, MIME type and bytes, or null when it cannot be read. */
private fun Context.readPickedFile(uri: Uri, fallbackMimeType: String): Triple<String, String, ByteArray>? =
    try {
        // The whole file is read into memory and use closes the stream. A resolver that returns no
        // stream gives a null result.
        val data = contentResolver.openInputStream(uri)?.use { it.readBytes() }
        if (data == null) {
            null
        } else {
            // If there is no display name, the last path segment is used; a URI with no path at
            // all falls back to "file".
            val name = displayNameOf(uri) ?: uri.lastPathSegment ?: "file"
            // Example: if the resolver reports no type for "bill.pdf", guessing from the name
            // gives "application/pdf"; an unknown extension falls through to fallbackMimeType.
            val mime = contentResolver.getType(uri)
                ?: URLConnection.guessContentTypeFromName(name)
                ?: fallbackMimeType
            Triple(name, mime, data)
        }
    } catch (e: Exception) {
        // Any exception, such as a lost read grant or an I/O error, becomes null. It is logged
        // only when SdkLogger is enabled, and then the launcher callback does nothing.
        if (SdkLogger.isEnabled) Log.e("DiditSDK", "[QuestionnaireFileUpload] Cannot read $uri: ${e.message}")
        null
    }

private fun Context.displayNameOf(uri: Uri): String? =
    try {
        // Only DISPLAY_NAME is requested, so it is column 0. An empty cursor, a null cursor or any
        // error gives null, and the caller then falls back to the path segment.
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
