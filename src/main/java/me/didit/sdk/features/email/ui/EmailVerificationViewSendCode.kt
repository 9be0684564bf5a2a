/*
 * A callback that forwards straight to coordinator.sendCode. Unlike the keyboard action handler,
 * it makes no email validity check here.
 */
package me.didit.sdk.features.email.ui

import me.didit.sdk.features.email.EmailCoordinator

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewSendCode(
    private val coordinator: EmailCoordinator,
) : () -> Unit {
    override fun invoke() {
        coordinator.sendCode()
    }
}
