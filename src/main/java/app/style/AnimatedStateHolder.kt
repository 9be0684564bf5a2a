/*
 * Holds three animated values that start at 0 and two flags that start false; animateSequence
 * drives them in a fixed order.
 */
package app.style

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class AnimatedStateHolder(var bounds: V0.b_2?, val strength: Float, val enabled: Boolean) {
    val scaleAnimation = f0.e_2.a(0f)
    val alphaAnimation = f0.e_2.a(0f)
    val elevationAnimation = f0.e_2.a(0f)
    val mutex = W7.n_2(true).apply { P(null) }
    val pressedState = D0.C_2.v(false)
    val visibleState = D0.C_2.v(false)

    var startWidth: Float? = null
    var endWidth: Float? = null
    var startBounds: V0.b_2? = null

    /**
     * Each coroutineScope waits for the animation it launches, so elevation reaches 1 (duration
     * 225) before pressedState turns true and mutex.A() runs, and the function returns only after
     * scale reaches 0.
     */
    suspend fun animateSequence() {
        coroutineScope {
            launch { elevationAnimation.b(1f, f0.e_2.q(225, easing = f0.B_2.c)) }
        }
        pressedState.value = true
        mutex.A()
        coroutineScope {
            launch { scaleAnimation.b(0f, f0.e_2.q(150, easing = f0.B_2.c)) }
        }
    }
}
