/*
 * Runs one of twenty small deferred tasks, chosen by `kind`, casting `subject` and `extra` to the
 * types that branch expects. The tasks delete a named app, deliver intents, complete futures,
 * prune camera capture callbacks and result listeners, release surfaces and image writers, refresh
 * the camera list, forward credential results and errors, and post a WebView JavaScript channel
 * message. Callers must pair each kind with matching argument types, or the cast throws
 * `ClassCastException` inside `run`. Any kind above 19 falls to the last branch.
 */
package app.camera

import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.camera2.TotalCaptureResult
import android.media.ImageWriter
import android.util.ArrayMap
import android.util.Log
import android.view.Surface
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import app.camera.compat.CameraAccessError
import app.camera.compat.CameraManagerWrapper
import app.camera.core.CameraIdentifier
import app.camera.core.FrameProcessor
import app.camera.core.InitializationException
import app.camera.impl.CaptureCallback
import app.camera.impl.SessionConfig
import app.camera.impl.SessionError
import app.camera.impl.SessionErrorListener
import app.camera.impl.UseCaseState
import app.camera.internal.CameraControl
import app.camera.internal.CameraImpl
import app.camera.internal.CaptureListener
import app.camera.internal.PendingOperation
import app.camera.internal.ResultListener
import app.camera.internal.SessionCallback
import app.channel.IntentHandler
import app.channel.MessageChannel
import app.channel.ResultProducer
import app.concurrent.Completer
import app.core.NamedApp
import app.credentials.CredentialCallback
import app.credentials.CredentialResponse
import app.credentials.bridge.CallbackHolder
import app.credentials.error.CredentialError
import app.media.WriterSlot
import app.messaging.MessageBus
import app.presence.PresenceSource
import app.reply.ReplyAdapter
import app.tasks.TaskCompletion
import app.util.CallbackLambda
import app.webview.InstanceManager
import app.webview.JavaScriptChannelProxy

class TaskRunnable(
    val kind: Int,
    val subject: Any?,
    val extra: Any?
) : Runnable {
    /**
     * Lets a String subject be passed first; it only reorders the arguments for the primary
     * constructor.
     */
    constructor(subject: String, kind: Int, extra: Any?) : this(kind, subject, extra)

    override fun run() {
        when (kind) {
            0 -> { // delete the named app instance and report completion
                val path = subject as String
                val out = extra as TaskCompletion
                val registry = AppRegistry.instances
                try {
                    val app = NamedApp.getInstance(path)
                    // An `IllegalStateException` from `delete` is swallowed, so the completion
                    // still gets a null result.
                    try {
                        app.delete()
                    } catch (ex: IllegalStateException) {
                    }
                    out.setResult(null)
                } catch (ex: Exception) {
                    out.setException(ex)
                }
            }
            1 -> FlutterFirebaseMessagingBackgroundService.i.X(subject as Intent, extra as CountDownLatch)
            2 -> (subject as IntentHandler).handle(extra as Intent?)
            3 -> {
                val out = extra as TaskCompletion
                // A failure inside `produce` is delivered through the completion rather than
                // thrown on the executing thread.
                try { out.setResult((subject as ResultProducer).produce()) } catch (ex: Exception) { out.setException(ex) }
            }
            4 -> { // drop a capture callback from the callback set
                // The callback is removed from both the set and the executor map, so neither keeps
                // an entry the other has lost.
                val receiver = (subject as CameraControl).captureCallbackSet
                val callback = extra as CaptureCallback
                (receiver.callbacks as HashSet<Any?>).remove(callback)
                (receiver.executors as ArrayMap<Any?, Any?>).remove(callback)
            }
            5 -> { // remove listeners that are done with this capture result
                val releaser = subject as SessionCallback
                // Finished listeners are gathered first and removed after the loop, so the set is
                // not changed while it is being iterated.
                val toRemove = HashSet<ResultListener>()
                val listeners = releaser.resultListeners as HashSet<ResultListener>
                for (resourceObj in listeners) {
                    // A listener that returns true from `onCaptureResult` is treated as done and
                    // is dropped.
                    if (resourceObj.onCaptureResult(extra as TotalCaptureResult)) toRemove.add(resourceObj)
                }
                if (!toRemove.isEmpty()) listeners.removeAll(toRemove)
            }
            6 -> { // release surfaces
                (subject as Surface).release()
                (extra as SurfaceTexture).release()
            }
            7 -> {
                val adapter = extra as CameraImpl
                val segment = subject as String
                adapter.debugLog("Use case $segment INACTIVE", null)
                val entries = adapter.attachState.useCases as LinkedHashMap<String, UseCaseState>
                // An unknown use case is skipped, but the session config is still updated below.
                if (entries.containsKey(segment)) {
                    val y = entries[segment]!!
                    y.active = false
                    // An entry stays in the map while it is attached, and is removed only once it
                    // is both inactive and detached.
                    if (!y.attached) entries.remove(segment)
                }
                // The capture session config is rebuilt after every change to the use case map.
                adapter.updateCaptureSessionConfig()
            }
            // Tells the listener that this session config needs its surfaces reset.
            8 -> (subject as SessionErrorListener).onError(extra as SessionConfig, SessionError.SESSION_ERROR_SURFACE_NEEDS_RESET)
            9 -> ((subject as CameraControl).sessionCallback.resultListeners as HashSet<Any?>)
                .remove(extra as CaptureListener)
            10 -> { // Refresh camera IDs
                val presence = subject as PresenceSource
                val out = extra as Completer
                try {
                    val ids = (presence.cameraManager as CameraManagerWrapper).getCameraIdList()
                    // The list is presized to the id count, and each id is wrapped in its own
                    // one-element list.
                    val list = ArrayList<CameraIdentifier>(ids.size)
                    for (elem in ids) list.add(CameraIdentifier(arrayListOf(elem), null))
                    Log.d("Camera2PresenceSrc", "[FetchData] Refreshed camera list: ${list.joinToString()}")
                    // The presence source is updated before the completer is set, so it holds the
                    // new list by the time waiters resume.
                    presence.update(list, null)
                    out.set(list)
                } catch (ex: CameraAccessError) {
                    Log.e("Camera2PresenceSrc", "[FetchData] Failed to get camera list for refresh.", ex)
                    // The same wrapped exception goes to both the presence source and the
                    // completer, so they report an identical error.
                    val mapped = InitializationException(ex)
                    presence.update(null, mapped)
                    out.setException(mapped)
                }
            }
            // Hands the completer to the pending operation, which starts the work.
            11 -> (subject as PendingOperation).start(extra as Completer)
            12 -> { // reset the processor and release the image writer
                (subject as FrameProcessor).reset()
                val slot = extra as WriterSlot
                (slot.inUse as AtomicBoolean).set(false)
                (slot.writer as ImageWriter?)?.close()
            }
            13 -> CredentialProviderPlayServicesImpl.`$r8$lambda$AS0yfz0pVQO1Ewzm5zGeHqWtm6I`(subject as CredentialCallback, extra as Exception)
            14 -> CredentialProviderPlayServicesImpl.`$r8$lambda$EfEsA0oxTYc7AqOZZSNy2cLCz_o`(subject as CredentialCallback, extra as Ref.ObjectRef<*>)
            15 -> { // JavaScriptChannel postMessage
                val reply = CallbackLambda(10)
                val cb = extra as JavaScriptChannelProxy
                val javaChan = cb.api
                val chan = subject as String
                val appBinding = javaChan.registrar
                // When the proxy is not registered with the instance manager, the error is
                // reported and no message is sent.
                if (!(appBinding.instanceManager as InstanceManager).containsInstance(cb)) {
                    org.bouncycastle.jcajce.provider.digest.a_2.w(
                        "missing-instance-error",
                        "Callback to `JavaScriptChannel.postMessage` failed because native instance was not in the instance manager.",
                        ""
                    )
                } else {
                    val codec = appBinding.getInstance()
                    // The channel message is a two-element list: the proxy first, then the channel
                    // string.
                    MessageChannel(
                        appBinding.binaryMessenger as MessageBus,
                        "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage",
                        codec,
                        null
                    ).send(listOf(cb, chan), ReplyAdapter(reply, 27))
                }
            }
            16 -> (subject as CredentialCallback).onError(extra) // onError bridge
            17 -> (subject as CredentialCallback).onResult(extra as CredentialResponse) // onResult bridge
            // Kinds 18 and 19 fetch the callback from the holder each time rather than holding it
            // directly.
            18 -> (subject as CallbackHolder).callback().onError(extra as CredentialError)
            19 -> (subject as CallbackHolder).callback().onResult(extra as CredentialResponse)
            else -> (subject as CallbackHolder).callback().onError((extra as Ref.ObjectRef<*>).element)
        }
    }
}
