package me.didit.sdk.ui

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import me.didit.sdk.DiditSdk
import me.didit.sdk.core.localization.SupportedLanguage
import me.didit.sdk.core.utils.SdkLogger
import java.util.Locale

internal class VerificationActivity : ComponentActivity() {
    /**
     * Parse locale code that may be in format "en" or "en-US"
     */
    private fun parseLocale(localeCode: String): Locale {
        // "en-US" becomes Locale("en", "US") and "en" becomes Locale("en"). Only the first two
        // dash-separated parts are read.
        return if (localeCode.contains("-")) {
            val parts = localeCode.split("-")
            Locale(parts[0], parts[1])
        } else {
            Locale(localeCode)
        }
    }

    /**
     * Override attachBaseContext to apply the correct locale BEFORE resources are loaded.
     */
    override fun attachBaseContext(newBase: Context) {
        // The SDK configuration's language wins. When the configuration or its locale is null, the
        // device locale's supported language is used.
        val localeCode = DiditSdk.configuration?.languageLocale?.code
            ?: SupportedLanguage.fromDeviceLocale().code
        
        val locale = parseLocale(localeCode)
        
        val config = newBase.resources.configuration
        config.setLocale(locale)
        
        val localizedContext = newBase.createConfigurationContext(config)
        // Runs before onCreate, so every string resource this activity loads resolves against the
        // localized context rather than the device language.
        super.attachBaseContext(localizedContext)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Log current locale for debugging
        val currentLocale = resources.configuration.locales[0]
        SdkLogger.i("[VerificationActivity] onCreate with locale: $currentLocale")
        
        // Enable edge-to-edge with a transparent status bar; icon colors follow the system theme
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                lightScrim = android.graphics.Color.TRANSPARENT,
                darkScrim = android.graphics.Color.TRANSPARENT
            )
        )
        
        // Back callback is registered disabled, so back presses keep their default handling
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(false) {
            override fun handleOnBackPressed() {
                // No-op
            }
        })
        
        setContent {
                VerificationFlow(
                    onComplete = { result ->
                        SdkLogger.i("[VerificationActivity] Flow completed: $result")
                        DiditSdk.completeVerification(result)
                        finish()
                    }
                )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        SdkLogger.d("[VerificationActivity] onDestroy")
    }
}
