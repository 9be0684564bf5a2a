/*
 * Runs one action chosen by mode against target and returns its result as Any?. Each branch first
 * casts target to the type it needs, so a target that does not match its mode fails with
 * ClassCastException. The branches cover camera feature codes, resuming a recomposer's frame
 * awaiter, gesture handling, saved-state bundles, delivering queued snapshot changes, relaunching
 * the app and registering a lifecycle observer.
 */
package app.runner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.view.ViewParent
import androidx.lifecycle.S_2
import androidx.lifecycle.e0_2
import app.activity.ViewModelFactory
import app.activity.ViewModelRef
import app.bundle.BundleUtils
import app.camera.CameraPlugin
import app.compat.ShareRequest
import app.context.ContextHolder
import app.features.CameraFeature
import app.function.Supplier
import app.geometry.Offset
import app.gesture.GestureState
import app.holder.Recomposer
import app.holder.RecomposerState
import app.lifecycle.OwnerObserver
import app.lifecycle.SavedStateOwner
import app.saveable.BundleOwner
import app.saveable.TypedFrame
import app.snapshot.FrameDispatcher
import app.snapshot.FrameEntry
import java.util.concurrent.CancellationException

/**
 * One Supplier type serves many call sites, and mode, fixed at construction, picks the branch on
 * every invoke.
 */
class TaskRunner2(@JvmField val target: Any?, @JvmField val mode: Int) : Supplier {
    override fun invoke(): Any? {
        return when (mode) {
            0 -> {
                // Each CameraFeature maps to a fixed code from 0 to 3, and with no else branch
                // this when must cover every constant.
                val feature = (target as FeatureRequest).feature()
                when (feature) {
                    CameraFeature.DYNAMIC_RANGE -> 0
                    CameraFeature.FPS_RANGE -> 1
                    CameraFeature.VIDEO_STABILIZATION -> 2
                    CameraFeature.IMAGE_FORMAT -> 3
                }
            }
            1 -> {
                val recomposer = target as Recomposer
                // The awaiter is read and the state checked under the recomposer's lock, but the
                // awaiter is resumed only after the lock is released.
                val deferred = synchronized(recomposer.lock) {
                    val awaiter = recomposer.frameAwaiter()
                    // A state ordered at or below ShuttingDown ends the call with a
                    // CancellationException whose cause is closeCause.
                    if (recomposer.state.value <= RecomposerState.ShuttingDown) {
                        throw CancellationException("Recomposer shutdown; frame clock awaiter will never resume")
                            .apply { initCause(recomposer.closeCause) }
                    }
                    awaiter
                }

                // A null awaiter means nothing is resumed and Unit is still returned.
                deferred?.resumeWith(Result.success(Unit))
                Unit
            }
            2 -> {
                val gesture = target as GestureState
                val state = gesture.nonce.value as Offset
                // 9205357640488583168L is a packed sentinel value that is skipped
                if (state.packedValue != 9205357640488583168L) {
                    if (!Offset.isUnspecified(state.packedValue)) {
                        return gesture.handler.handle(state.packedValue)
                    }
                }
                null
            }
            3 -> {
                val frame = target as TypedFrame
                val value = frame.value
                // A null value throws IllegalArgumentException before the handler runs.
                require(value != null) { "Value should be initialized" }
                frame.handler.resolve(frame, value)
            }
            4 -> {
                val manager = target as BundleOwner
                // performSave fills this empty bundle, and if nothing was written, null is
                // returned instead of an empty bundle.
                val snapshot = BundleUtils.bundleOf(*arrayOf<Pair<String, Any?>>())
                manager.levelLabel.performSave(snapshot)
                if (snapshot.isEmpty) null else snapshot
            }
            5 -> {
                val dispatcher = target as FrameDispatcher
                do {
                    synchronized(dispatcher.lock) {
                        // The sending flag stops a nested call on the same thread from re-entering
                        // delivery, and finally clears it even when onChanged throws.
                        if (!dispatcher.sending) {
                            dispatcher.sending = true
                            try {
                                val entries = dispatcher.entries
                                val content = entries.content
                                val size = entries.size
                                for (i in 0 until size) {
                                    val entry = content[i] as FrameEntry
                                    val changes = entry.changes
                                    val elements = changes.elements
                                    val metadata = changes.metadata
                                    // A metadata array shorter than two words gives a negative
                                    // lastIndex, so the entry's changes are only cleared.
                                    val lastIndex = metadata.size - 2
                                    if (lastIndex >= 0) {
                                        var index = 0
                                        // each metadata word holds eight control bytes; a byte below 0x80 marks a filled slot
                                        while (true) {
                                            var slot = metadata[index]
                                            // A word that fails this mask test is skipped without
                                            // visiting its slots.
                                            if (((slot.inv() shl 7) and slot and -9187201950435737472L) != -9187201950435737472L) {
                                                // count is 8 before lastIndex and 7 at it: with
                                                // lastIndex 1, index 0 gives (-1).inv() ushr 31 = 0,
                                                // and index 1 gives (0).inv() = -1, which shifts to
                                                // 1.
                                                val count = 8 - ((index - lastIndex).inv() ushr 31)
                                                for (j in 0 until count) {
                                                    if ((slot and 0xffL) < 128L) {
                                                        // Slot j of word index maps to element index * 8 +
                                                        // j, so word 2, slot 3 is element 19, and shifting
                                                        // by 8 brings the next control byte down.
                                                        val element = elements[(index shl 3) + j]
                                                        entry.onChanged(element)
                                                    }
                                                    slot = slot shr 8
                                                }
                                                // A short count means the last word was just
                                                // scanned.
                                                if (count != 8) {
                                                    break
                                                }
                                            }
                                            if (index == lastIndex) {
                                                break
                                            }
                                            index++
                                        }
                                    }
                                    // Clearing after the callbacks keeps these changes from being
                                    // delivered again on a later pass.
                                    changes.clear()
                                }
                            } finally {
                                dispatcher.sending = false
                            }
                        }
                    }
                } while (dispatcher.drainChanges())
                Unit
            }
            6 -> {
                val context = target as Activity
                // The launch intent can be null; its package restriction is removed and
                // FLAG_ACTIVITY_CLEAR_TOP replaces its flags.
                val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                launchIntent?.setPackage(null)
                launchIntent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                context.startActivity(launchIntent)
                Unit
            }
            7 -> {
                val request = target as ShareRequest
                val ctxOrNull = request.enhancedTransaction as ContextHolder?
                val ctx = ctxOrNull ?: (request.contextParameterName as Context)
                ctx.packageName + ".flutter.share_provider"
            }
            8 -> {
                target as ViewParent
            }
            9 -> {
                val plugin = target as CameraPlugin
                plugin.context.getSystemService("camera") as CameraManager
            }
            10 -> {
                S_2.g(target as e0_2)
            }
            11 -> {
                ViewModelFactory(target as ViewModelRef)
            }
            else -> {
                val savedOwner = target as SavedStateOwner
                val lifecycle = savedOwner.lifecycle
                val observer = OwnerObserver(savedOwner, 0)
                lifecycle.a(observer)
                Unit
            }
        }
    }
}
