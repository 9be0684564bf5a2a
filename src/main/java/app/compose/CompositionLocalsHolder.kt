package app.compose

import D0.D0_2
import D0.H_2
import D0.m1_2
import app.lifecycle.g_2

/**
 * Holder of the `LocalSavedStateRegistryOwner` composition local that
 * `androidx.compose.ui.platform` exposes, looked up reflectively.
 */
public object CompositionLocalsHolder {
  /**
   * The composition local found in Compose UI, or a new one when it is missing or marked.
   */
  val LocalSavedStateRegistryOwner: D0_2 = findProvider() ?: m1_2(H_2(14))

  private fun findProvider(): D0_2? {
    return try {
      val method = g_2::class.java.classLoader!!
        .loadClass("androidx.compose.ui.platform.AndroidCompositionLocals_androidKt")
        .getMethod("getLocalSavedStateRegistryOwner")
      // A getter carrying the A7.a_2 annotation counts as unusable, so the holder falls back to
      // its own local.
      val markedAsHolderProvider = method.annotations.any { a ->
        a is A7.a_2
      }
      if (markedAsHolderProvider) {
        null
      } else {
        method.invoke(null) as? D0_2
      }
    } catch (_: Throwable) {
      null
    }
  }
}
