// Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served here). It is a plain
// android.app.Activity that owns a ViewModelStore, a back-press dispatcher and the activity-result
// launchers; its setContent (compose/SetContent.kt) composes headless into an ImageComposeScene.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.ImageComposeScene
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

open class ComponentActivity : Activity(), ViewModelStoreOwner, LifecycleOwner {

    override val viewModelStore = ViewModelStore()

    private val lifecycleRegistry = LifecycleRegistry.createUnsafe(this)

    override val lifecycle: Lifecycle get() = lifecycleRegistry

    val onBackPressedDispatcher = OnBackPressedDispatcher { super.onBackPressed() }

    /** The headless scene setContent composes into; tests read its semantics and send it pointer events. */
    var composeScene: ImageComposeScene? = null
        internal set

    private var nextRequestCode = 1
    private val resultCallbacks = mutableMapOf<Int, (Int, Intent?) -> Unit>()
    private val permissionCallbacks = mutableMapOf<Int, (Boolean) -> Unit>()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // Here the lifecycle moves only through CREATED, RESUMED and DESTROYED; unlike androidx,
        // onStart, onPause and onStop leave it unchanged, so it never reports STARTED.
        lifecycleRegistry.currentState = Lifecycle.State.CREATED
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    override fun onDestroy() {
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        composeScene?.close()
        composeScene = null
        // The store is cleared on every destroy, unlike androidx, which keeps it across
        // configuration changes.
        viewModelStore.clear()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = onBackPressedDispatcher.onBackPressed()

    internal fun startForResult(intent: Intent, callback: (Int, Intent?) -> Unit) {
        val code = nextRequestCode++
        resultCallbacks[code] = callback
        startActivityForResult(intent, code)
    }

    internal fun requestPermission(permission: String, callback: (Boolean) -> Unit) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback(true)
            return
        }
        val code = nextRequestCode++
        permissionCallbacks[code] = callback
        requestPermissions(arrayOf(permission), code)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        resultCallbacks.remove(requestCode)?.invoke(resultCode, data)
            ?: super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        permissionCallbacks.remove(requestCode)
            ?.invoke(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
    }
}
