/*
 * Continue callback for the face intro screen. It sets the loading flag first, so further calls do
 * nothing while the flag stays set. For active liveness, it starts the flow if camera permission
 * is held and otherwise requests that permission. For passive liveness, it waits 300 ms on the
 * given scope and then calls onContinue.
 */
package me.didit.sdk.features.face.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.activity.result.ActivityResultLauncher
import me.didit.sdk.features.face.FaceCoordinator

internal class FaceIntroScreenContinue(
    private val coordinator: FaceCoordinator,
    private val hasCameraPermission: MutableState<Boolean>,
    private val permissionLauncher: ActivityResultLauncher<String>,
    private val scope: CoroutineScope,
    private val isLoading: MutableState<Boolean>,
    private val permissionDenied: MutableState<Boolean>,
    private val onContinue: () -> Unit
) : Function0<Unit> {

    override fun invoke() {
        // This callback never resets isLoading on any path, so only other code can allow it to run
        // again.
        if (!isLoading.value) {
            isLoading.value = true
            if (coordinator.isActiveLiveness) {
                // Active Liveness: check permission first
                if (hasCameraPermission.value) {
                    // Clears any denial left from an earlier refused request before starting.
                    permissionDenied.value = false
                    coordinator.startActiveLiveness()
                } else {
                    // On this path loading stays true and liveness is not started here; the
                    // launcher's result handler decides what follows.
                    permissionLauncher.launch("android.permission.CAMERA")
                }
            } else {
                // Passive Liveness: short delay before continuing
                scope.launch {
                    delay(300L)
                    onContinue()
                }
            }
        }
    }
}
