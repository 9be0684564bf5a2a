/*
 * A composable that shows a clear icon button only when the email is non-empty and not pre-filled.
 * Tapping it passes an empty string to coordinator.updateEmail.
 */
package me.didit.sdk.features.email.ui

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.didit.sdk.features.email.EmailCoordinator

@Suppress(
    names = ["unused", "PrivatePropertyName", "IdentifierGrammar", "ktlint:standard:function-naming"],
)
internal class EmailVerificationViewClearEmailButton(
    private val email: State<String>,
    private val isEmailPreFilled: State<Boolean>,
    private val coordinator: EmailCoordinator,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The clear button is only offered for a typed, editable email
        if (email.value.length > 0 &&
            isEmailPreFilled.value == false
        ) {
            // Both states are read during composition, so a change to either one recomposes this
            // and shows or hides the button.
            IconButton(
                onClick = { coordinator.updateEmail("") },
                content = ComposableSingletonsEmailVerificationViewKt.`lambda-4`,
            )
        }
    }
}
