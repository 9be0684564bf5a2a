package me.didit.sdk.core.nfc

import android.content.Context
import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import me.didit.sdk.core.utils.SdkLogger

/**
 * Locates the NFC step renderer at runtime via reflection.
 *
 * If the NFC feature module's default renderer class is on the classpath, it is
 * used to render NFC steps. Otherwise [CoreOnlyNfcRenderer] is used, which shows
 * that NFC is not supported.
 */
object NfcStepRegistry {

    private const val DEFAULT_RENDERER_CLASS =
        "me.didit.sdk.features.nfc.DefaultNfcStepRenderer"
    private const val DEFAULT_SUPPORT_PROVIDER_CLASS =
        "me.didit.sdk.features.nfc.DefaultNfcSupportProvider"

    /** Returns true when the NFC support provider is present and reports NFC as available. */
    fun hasDeviceNfcSupport(context: Context): Boolean =
        loadSupportProvider()?.isAvailable(context) == true

    /**
     * Renders the NFC step screen.
     *
     * @param currentFeatureIndex index of the current feature
     * @param totalFeatures       total number of features
     * @param onClose             optional close action
     * @param onComplete          called with the NFC result when reading is done.
     */
    @Composable
    fun Render(
        currentFeatureIndex: Int,
        totalFeatures: Int,
        onClose: (() -> Unit)?,
        onComplete: (Any?) -> Unit
    ) {
        // remember runs the reflective lookup only on the first composition at this call site, so
        // recompositions reuse the same renderer. A null result falls back to CoreOnlyNfcRenderer.
        val current = remember { loadRenderer() ?: CoreOnlyNfcRenderer }
        current.Render(currentFeatureIndex, totalFeatures, onClose, onComplete)
    }

    // ── Reflection ────────────────────────────────────────────────────────────

    private fun loadRenderer(): NfcStepRenderer? = try {
        val clazz = Class.forName(DEFAULT_RENDERER_CLASS)
        // isAccessible allows a non-public no-arg constructor. A class without one throws
        // NoSuchMethodException, which the generic catch turns into null.
        val ctor = clazz.getDeclaredConstructor().apply { isAccessible = true }
        // as? yields null instead of throwing when the class does not implement NfcStepRenderer,
        // so a wrong type also falls back.
        ctor.newInstance() as? NfcStepRenderer
    } catch (_: ClassNotFoundException) {
        if (SdkLogger.isEnabled()) Log.w("AcmeSDK", "[NfcStepRegistry] NFC module is not present")
        null
    } catch (e: Exception) {
        if (SdkLogger.isEnabled()) Log.w("AcmeSDK", "[NfcStepRegistry] Failed to load NFC module: ${e.message}")
        null
    }

    private fun loadSupportProvider(): NfcSupportProvider? = try {
        val clazz = Class.forName(DEFAULT_SUPPORT_PROVIDER_CLASS)
        val ctor = clazz.getDeclaredConstructor().apply { isAccessible = true }
        ctor.newInstance() as? NfcSupportProvider
    } catch (_: ClassNotFoundException) {
        // Unlike loadRenderer, a missing provider is not logged; hasDeviceNfcSupport then reports
        // false.
        null
    } catch (e: Exception) {
        if (SdkLogger.isEnabled()) Log.w("AcmeSDK", "[NfcStepRegistry] Failed to load NFC support provider: ${e.message}")
        null
    }
}
