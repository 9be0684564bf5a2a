/*
 * A text-change callback for the code field that writes each new string into the shared otpCode
 * state, with no check on length or characters.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.runtime.MutableState

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewUpdateOtpCode(
    private val otpCode: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        otpCode.value = it
    }
}
