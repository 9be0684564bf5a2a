// Stand-in for androidx.activity.result.ActivityResultLauncher and PickVisualMediaRequest.
package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContracts

/**
 * Only launch is declared; androidx also has unregister.
 */
abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
}

class PickVisualMediaRequest(val mediaType: ActivityResultContracts.PickVisualMedia.VisualMediaType)
