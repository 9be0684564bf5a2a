/*
 * Runs when the password dialog is confirmed. It reads the pending URI, name, MIME type and bytes
 * that a SetPending handler stored, plus the typed password. If bytes are pending, it passes
 * onFilesChange a new list: the files captured at construction plus one new QuestionnaireFileInfo.
 * It then closes the dialog and clears the password.
 */
package me.didit.sdk.features.questionnaire.components.inputs

import android.net.Uri
import androidx.compose.runtime.MutableState
import me.didit.sdk.models.session.QuestionnaireFileInfo
import java.util.UUID

internal class QuestionnaireFileUploadAddPendingFile(
    private val pendingFileData: MutableState<ByteArray?>,
    private val onFilesChange: Function1<List<QuestionnaireFileInfo>, Unit>,
    private val files: List<QuestionnaireFileInfo>,
    private val pendingFileUri: MutableState<Uri?>,
    private val pendingFileName: MutableState<String>,
    private val pendingFileMimeType: MutableState<String>,
    private val passwordText: MutableState<String>,
    private val showPasswordDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // With no pending bytes, nothing is added, but the dialog still closes and the password is
        // still cleared.
        pendingFileData.value?.let { data ->
            onFilesChange(
                files + QuestionnaireFileInfo(
                    UUID.randomUUID().toString(),
                    pendingFileUri.value ?: Uri.EMPTY,
                    pendingFileName.value,
                    pendingFileMimeType.value,
                    data,
                    passwordText.value,
                )
            )
        }
        showPasswordDialog.value = false
        passwordText.value = ""
    }
}
