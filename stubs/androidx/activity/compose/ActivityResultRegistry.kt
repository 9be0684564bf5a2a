// Stand-in for androidx.activity.compose.rememberLauncherForActivityResult: launch starts the contract's
// intent for a result on the hosting activity (or asks it for the permission) and hands the parsed
// result to onResult.
@file:JvmName("ActivityResultRegistryStub")

package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    val contract: ActivityResultContract<I, O>,
    private val onResult: () -> (O) -> Unit,
) : ActivityResultLauncher<I>() {
    override fun launch(input: I) {
        if (contract is ActivityResultContracts.RequestPermission) {
            @Suppress("UNCHECKED_CAST")
            activity.requestPermission(input as String) { granted -> onResult()(granted as O) }
        } else {
            // Pending callbacks live only in this activity instance, unlike androidx, whose
            // registry keeps pending requests across recreation.
            activity.startForResult(contract.createIntent(activity, input)) { code, data ->
                onResult()(contract.parseResult(code, data))
            }
        }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val currentOnResult = rememberUpdatedState(onResult)
    val activity = LocalContext.current as ComponentActivity
    return remember(contract) { ManagedActivityResultLauncher(activity, contract) { currentOnResult.value } }
}
