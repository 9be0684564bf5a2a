/*
 * A text-change callback that passes each new email string, including the empty string, to
 * coordinator.updateEmail without any trimming or filtering.
 */
package me.didit.sdk.features.email.ui

import me.didit.sdk.features.email.EmailCoordinator

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewUpdateEmail(
    private val coordinator: EmailCoordinator,
) : (String) -> Unit {
    override fun invoke(it: String) {
        coordinator.updateEmail(it)
    }
}
