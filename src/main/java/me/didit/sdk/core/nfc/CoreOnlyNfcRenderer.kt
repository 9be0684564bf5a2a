/*
 * Draws a full-screen, centered notice with a title, an explanation and an optional close button,
 * using ThemeManager colors so that it matches the rest of the SDK. NfcStepRegistry falls back to
 * this renderer when it cannot load the NFC module's renderer.
 */
package me.didit.sdk.core.nfc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Fallback renderer for the core SDK artifact – NFC features are not compiled in.
 *
 * Shows a message that NFC is not supported; [onComplete] is never called.
 */
internal object CoreOnlyNfcRenderer : NfcStepRenderer {

    /**
     * Keeps the NfcStepRenderer signature so that NfcStepRegistry can call this object and a
     * loaded renderer the same way.
     */
    @Composable
    override fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (Any?) -> Unit
    ) {
        // The background is applied before the padding, so the 32dp inset is tinted too, and the
        // center arrangement keeps the content centered on screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ThemeManager.background)
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title comes from a string resource, so it follows the device locale.
            Text(
                text = stringResource(R.string.nfc_not_supported_title),
                style = MaterialTheme.typography.headlineSmall,
                color = ThemeManager.onBackground,
                textAlign = TextAlign.Center
            )
            // The body comes from a literal rather than a resource, so it reads the same in every
            // locale. The 0.7 alpha dims it below the title.
            Text(
                text = "This SDK build does not include NFC passport reading. Use the full Acme SDK artifact for workflows that require NFC.",
                modifier = Modifier.padding(top = 16.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = ThemeManager.onBackground.copy(alpha = 0.7f),
                textAlign = TextAlign.Center
            )

            // The close button is shown only when onClose is provided.
            if (onClose != null) {
                // The button passes onClose straight to onClick, and it is the only way the user
                // can leave this screen.
                Button(
                    onClick = onClose,
                    modifier = Modifier.padding(top = 24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ThemeManager.button1,
                        contentColor = ThemeManager.buttonText1
                    )
                ) {
                    // The close label is a shared resource.
                    Text(stringResource(R.string.common_close))
                }
            }
        }
    }
}
