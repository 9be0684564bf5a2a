/*
 * A callback for a completed code that passes the code to coordinator.verifyCode only while
 * isLoading is false. This keeps a second completion from starting another verification during a
 * pending one.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.runtime.State
import me.didit.sdk.features.email.EmailCoordinator

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewVerifyCompletedCode(
    private val coordinator: EmailCoordinator,
    private val isLoading: State<Boolean>,
) : (String) -> Unit {
    override fun invoke(code: String) {
        if (isLoading.value == false) {
            coordinator.verifyCode(code)
        }
    }
}
