/*
 * Renders a centred exit-confirmation dialog on top of SdkAlertDialog. It has a title, a
 * description and two full-width buttons stacked vertically. The dialog keeps no visibility state
 * of its own. Its caller decides when to show it and reacts through onExit and onStay. A dismiss
 * request is routed to onStay, just like the stay button, so only an explicit tap on the exit
 * button ever leaves.
 */
package me.didit.sdk.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditColors
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

@Composable
internal fun ExitConfirmationDialog(
    onExit: () -> Unit,
    onStay: () -> Unit
) {
    // Built once and passed as the container shape, with the panel radius rather than the button
    // radius.
    val containerShape = RoundedCornerShape(DiditDimensions.radiusPanel)
    // Passing onStay as the dismiss handler means closing the dialog without choosing keeps the
    // user in the flow.
    SdkAlertDialog(
        onDismissRequest = onStay,
        containerShape = containerShape,
        containerColor = ThemeManager.background,
        buttons = {
            Column(
                modifier = Modifier.fillMaxWidth().padding(bottom = DiditDimensions.spacingSM),
                verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
            ) {
                // The exit action comes first and uses the error colour to mark it as the
                // destructive choice. The button's theme colour comes from ThemeManager, but its
                // text colour comes from DiditColors.
                Button(
                    onClick = onExit,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(DiditDimensions.radiusButton),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DiditColors.error,
                    )
                ) {
                    // Labels come from string resources, so they follow the app's locale.
                    Text(
                        text = stringResource(R.string.exit_confirmation_exit),
                        color = DiditColors.buttonText1,
                        style = DiditTypography.body
                    )
                }
                // The stay button shares the exit button's shape, width and text style. It differs
                // only in its callback and its theme colour, button1.
                Button(
                    onClick = onStay,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(DiditDimensions.radiusButton),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeManager.button1,
                    )
                ) {
                    // Uses the same fixed text colour as the exit label.
                    Text(
                        text = stringResource(R.string.exit_confirmation_stay),
                        color = DiditColors.buttonText1,
                        style = DiditTypography.body
                    )
                }
            }
        },
        icon = null,
        title = {
            Text(
                text = stringResource(R.string.exit_confirmation_title),
                modifier = Modifier.fillMaxWidth(),
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
                style = DiditTypography.title
            )
        },
        text = {
            Text(
                text = stringResource(R.string.exit_confirmation_description),
                modifier = Modifier.fillMaxWidth(),
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                style = DiditTypography.body
            )
        }
    )
}
