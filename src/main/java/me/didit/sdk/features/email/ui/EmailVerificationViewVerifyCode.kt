/*
 * A callback that submits the current contents of otpCode to coordinator.verifyCode. The value is
 * read when the callback is invoked, not when the object is built.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.runtime.MutableState
import me.didit.sdk.features.email.EmailCoordinator

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewVerifyCode(
    private val coordinator: EmailCoordinator,
    private val otpCode: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        coordinator.verifyCode(otpCode.value)
    }
}
