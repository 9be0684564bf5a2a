// Stand-in for androidx.activity's OnBackPressedCallback and OnBackPressedDispatcher: the last enabled
// callback added handles a back press; with none, the activity's own handling runs.
package androidx.activity

import androidx.lifecycle.LifecycleOwner

abstract class OnBackPressedCallback(enabled: Boolean) {
    var isEnabled: Boolean = enabled

    internal var dispatcher: OnBackPressedDispatcher? = null

    abstract fun handleOnBackPressed()

    fun remove() {
        dispatcher?.callbacks?.remove(this)
    }
}

class OnBackPressedDispatcher(private val fallback: () -> Unit) {
    internal val callbacks = mutableListOf<OnBackPressedCallback>()

    /**
     * Ignores owner; the real one removes it on destroy.
     */
    fun addCallback(owner: LifecycleOwner, callback: OnBackPressedCallback) = addCallback(callback)

    fun addCallback(callback: OnBackPressedCallback) {
        callback.dispatcher = this
        callbacks.add(callback)
    }

    fun onBackPressed() {
        callbacks.lastOrNull { it.isEnabled }?.handleOnBackPressed() ?: fallback()
    }
}
