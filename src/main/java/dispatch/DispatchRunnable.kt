/*
 * Defers one of many unrelated actions behind a single Runnable. Each instance stores three
 * untyped operands and a kind code, and run() casts the operands back to the types that kind
 * expects, then performs one step: delivering camera, HTTP, Firebase or WebView outcomes,
 * registering a subscriber, scheduling a transport event, or starting a focus-and-metering pass.
 * The caller must pair each kind with operands of matching types, or run() throws
 * ClassCastException. The typed constructors fix the kind for registry registration (4 and 7) and
 * event scheduling (11). Outcomes leave through completers, Result objects or callbacks carried in
 * the operands, not through return values.
 */
package dispatch

import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.params.MeteringRectangle
import android.util.ArrayMap
import android.util.Log
import android.util.Rational
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import app.Pending
import bridge.BridgeHandler
import callback.ScheduleCallback
import camera2.CameraHolder
import camera2.CameraInfo
import camera2.FocusCaptureCallback
import camera2.FocusController
import camera2.FocusTask
import camera2.RequestHandle
import camera2.ScreenFlashTask
import capture.CameraListener
import capture.FontEntry
import capture.Job
import capture.ResultHolder
import channel.IntentHandler
import channel.MessageChannel
import config.Auth
import delivery.EventBackend
import emoji.EmojiLoader
import emoji.EmojiLoaderCallback
import emoji.EmojiSpanState
import emoji.FontProvider
import firebase.FirebaseCore
import firebase.FirebaseOptionsOut
import flash.ScreenFlashUi
import future.Completer
import future.PendingRequest
import http.Call
import http.Callback
import http.Response
import lists.ListUtils
import messages.Messenger
import monitor.RequestMonitor
import preview.SurfaceHolderImpl
import registry.ArrayBackedMap
import registry.Key
import registry.Registry
import scheduling.Scheduler
import session.PreviewSurface
import store.GuardedStore
import support.CameraLog
import support.FontProviderLookup
import support.LoadCallback
import sync.SyncRegistry
import tasks.Result
import tasks.TaskUtils
import transition.TransitionController
import transition.TransitionHolder
import transport.Encoder
import transport.Event
import util.ResultCallback
import webview.InstanceManager
import webview.ReplyAdapter
import webview.WebViewHolder

import com.google.firebase.messaging.FirebaseMessaging

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry

import java.io.IOException
import java.util.AbstractMap
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import me.didit.sdk.features.document.camera.`CameraManager$capturePhoto$2`

/**
 * Because the fields are untyped, the meaning of first, second and third depends entirely on kind.
 * For example, kind 12 expects a holder of a call, an HTTP Callback and a Response, in that order.
 */
class DispatchRunnable : Runnable {
    // Generic fields
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?
    /** Which branch of run() to execute. */
    @JvmField
    val kind: Int

    /** Generic constructor. `kind` identifies the run() branch. */
    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        // No validation happens here. Any kind outside 0 to 22 reaches the else branch of run(),
        // which treats the operands as a request monitor, a request handle and a pending request.
        this.first = first
        this.second = second
        this.third = third
        this.kind = kind
    }

    /**
     * Fixes kind 4, so run() registers the subscriber on the Registry's delegate and settles the
     * completer with null or with the thrown RuntimeException.
     */
    constructor(registry: Registry?, subscriber: Subscriber?, completer: Completer?) : this(registry, subscriber, completer, 4) {
        val map = Collections.EMPTY_MAP
    }

    /**
     * Has the same shape as the Registry constructor but selects kind 7, the SyncRegistry branch
     * of run().
     */
    constructor(registry: SyncRegistry?, subscriber: Subscriber?, completer: Completer?) : this(registry, subscriber, completer, 7) {
        val map = Collections.EMPTY_MAP
    }

    /** Told the outcome of scheduling (kind 11). */
    private var scheduleCallback: ScheduleCallback? = null

    /**
     * The encoder takes the third operand slot, and the callback is kept in its own field because
     * four values do not fit three slots. Only this constructor sets scheduleCallback, so a kind
     * 11 instance built through the generic constructor reports to no one.
     */
    constructor(scheduler: Scheduler?, event: Event?, callback: ScheduleCallback?, encoded: Encoder?) : this(scheduler, event, encoded, 11) {
        scheduleCallback = callback
    }

    override fun run() {
        // Each branch reads first, second and third under the types it assumes; nothing is
        // returned from run().
        when (kind) {
            0 -> {
                // Kind 0 forwards the executor and the photo callback to takePicture on the camera
                // bridge.
                val callback = third as `CameraManager$capturePhoto$2`?
                (first as CameraBridge).takePicture(second as Executor?, callback)
            }
            1 -> {
                val error = first as CaptureError?
                val holder = second as ResultHolder
                // Kind 1 delivers exactly one outcome. A non-null error wins, and the result list,
                // which may be null, is sent only when there is no error.
                if (error != null) {
                    holder.callback.onError(error)
                } else {
                    holder.callback.onResult(third as List<*>?)
                }
            }
            2 -> {
                // Kind 2 scans for the first FontEntry whose key equals the given key. Kotlin ==
                // compares String contents and matches a null key only to a null entry key, and
                // the loop stops at the first hit.
                val entries = first as ArrayList<*>
                val observer = second as androidx.lifecycle.G_2?
                val key = third as String?
                try {
                    var found: Any? = null
                    for (entry in entries) {
                        if ((entry as FontEntry).getKey() == key) {
                            found = entry
                            break
                        }
                    }
                    // With no match nothing happens, and the observer is passed on only when the
                    // matched entry also has a non-null state.
                    val match = found as FontEntry?
                    if (match != null) {
                        val state = match.getState()
                        if (state != null) {
                            // An IllegalArgumentException thrown during the search or the hand-off
                            // is swallowed, so this branch never reports a failure.
                            state.j(observer)
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    // ignored
                }
            }
            // Kind 3 starts an emoji font load. It looks up the provider config, stores the
            // executor in the loader's span state, then starts loading with a callback that wraps
            // the caller's callback and executor.
            3 -> {
                val provider = first as FontProvider
                val callback = second as LoadCallback
                val executor = third as ThreadPoolExecutor
                try {
                    val config = FontProviderLookup.find(provider.context)
                    // A missing provider is raised as an exception so that it reaches the same
                    // catch as load failures.
                    if (config == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val spanState = config.loader as EmojiSpanState
                    // Writing the executor under spanState.lock makes it visible to any code that
                    // synchronizes on the same lock.
                    synchronized(spanState.lock) {
                        spanState.executor = executor
                    }
                    (config.loader as EmojiLoader).load(EmojiLoaderCallback(callback, executor))
                } catch (throwable: Throwable) {
                    // Any Throwable, including the missing-provider error, goes to onFailed, and
                    // the executor is shut down so it accepts no new tasks after a failed start.
                    callback.onFailed(throwable)
                    executor.shutdown()
                }
            }
            4 -> {
                val subscriber = second as Subscriber?
                val map = Collections.EMPTY_MAP
                val completer = third as Completer
                val registry = first as Registry
                // The completer is set to null only after register returns normally. A
                // RuntimeException from register settles it exceptionally instead.
                try {
                    registry.delegate.register(subscriber)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            5 -> {
                // Kind 5 picks one of two runnables by whether the Registry is active at the
                // moment run() executes, not when this instance was built.
                if ((first as Registry).active) {
                    (second as Runnable).run()
                } else {
                    (third as Runnable).run()
                }
            }
            // Kind 6 hands a key and a map entry, either of which may be null, to the bridge
            // handler.
            6 -> {
                (first as BridgeHandler).handleEntry(second as Key?, third as Map.Entry<*, *>?)
            }
            // Kind 7 mirrors kind 4 for a SyncRegistry.
            7 -> {
                val subscriber = second as Subscriber?
                val map = Collections.EMPTY_MAP
                val completer = third as Completer
                val registry = first as SyncRegistry
                try {
                    registry.delegate.register(subscriber)
                    completer.set(null)
                } catch (e: RuntimeException) {
                    completer.setException(e)
                }
            }
            8 -> {
                // Kind 8 mirrors kind 5, checking the SyncRegistry's active flag.
                if ((first as SyncRegistry).active) {
                    (second as Runnable).run()
                } else {
                    (third as Runnable).run()
                }
            }
            9 -> {
                // Kind 9 calls endViewTransition on the container for the view before the
                // controller completes the holder, so the container has finished with that view by
                // the time completion runs.
                val container = first as ViewGroup
                val holder = third as TransitionHolder
                container.endViewTransition(second as View?)
                (holder.animationInfo.controller as TransitionController).complete(holder)
            }
            10 -> {
                // Kind 10 applies a surface request to the SurfaceView callback. Earlier state is
                // cleared first, then the request is either settled at once or made current.
                val callback = (first as SurfaceHolderImpl).surfaceCallback
                callback.clearPrevious()
                val needsReset = callback.needsReset
                val session = second as Session
                // When a reset is pending, the flag is cleared and this session is invalidated
                // with its completer set to null, so the request ends without a surface being
                // attached.
                if (needsReset) {
                    callback.needsReset = false
                    session.invalidate()
                    session.completer.set(null)
                } else {
                    // Otherwise the session, its job and its resolution are stored, and
                    // surfaceReady is reset before the attach attempt.
                    callback.request = session
                    callback.completionJob = third as Job?
                    val size = session.resolution
                    callback.targetSize = size
                    callback.surfaceReady = false
                    // If no surface can be attached yet, the holder is given the requested buffer
                    // size and attachment waits for a new surface. For a 1920x1080 resolution,
                    // setFixedSize(1920, 1080) is called.
                    if (!callback.tryAttachSurface()) {
                        CameraLog.debug("SurfaceViewImpl", "Wait for new Surface creation.")
                        callback.owner.surfaceView.holder.setFixedSize(size.width, size.height)
                    }
                }
            }
            11 -> {
                val event = second as Event
                // Kind 11 resolves the event's backend by name. An unregistered name is logged and
                // reported to the callback as an IllegalArgumentException rather than thrown.
                val backendName = event.backendName
                val encoded = third as Encoder?
                val scheduler = first as Scheduler
                val logger = Scheduler.LOGGER
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    if (backend == null) {
                        val message = "Transport backend '" + backendName + "' is not registered"
                        logger.warning(message)
                        scheduleCallback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The backend decorates the encoded payload. A Job built from the
                        // scheduler, the event and the decorated value then runs through the
                        // guard's runLocked before success is reported with null.
                        val decorated = (backend as EventBackend).decorate(encoded)
                        val guard = scheduler.guard
                        val job = Job(scheduler, event, decorated, 4)
                        (guard as GuardedStore).runLocked(job)
                        scheduleCallback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any Exception from the lookup, the decoration or the locked job is logged
                    // with its message and passed to the callback.
                    logger.warning("Error scheduling event " + e.message)
                    scheduleCallback?.onSchedule(e)
                }
            }
            12 -> {
                val call = (first as wrapper.Holder).call as Call
                // Kind 12 checks cancellation at delivery time. A canceled call gets onFailure
                // with IOException("Canceled") even if a response is present; otherwise onResponse
                // receives the response, which may be null.
                val canceled = call.transmitter.isCanceled()
                val callback = second as Callback
                if (canceled) {
                    callback.onFailure(call, IOException("Canceled"))
                } else {
                    callback.onResponse(call, third as Response?)
                }
            }
            13 -> {
                // Kind 13 delivers a failure with whatever throwable was captured, which may be
                // null.
                val call = (first as wrapper.Holder).call as Call
                (second as Callback).onFailure(call, third as Throwable?)
            }
            14 -> {
                // Kind 14 builds a FirebaseOptionsOut for one app from its name, converted
                // options, data-collection flag and plugin constants, then completes the result
                // with it.
                val app = second as Pending
                val result = third as Result
                val cache = FirebaseCore.appCache
                try {
                    // ensureActive runs before each of the three reads. An exception from it, or
                    // from any later step, ends up in result.setException.
                    app.ensureActive()
                    val name = app.name
                    app.ensureActive()
                    val options = FirebaseCore.convertOptions(app.options)
                    app.ensureActive()
                    val auth = app.dataCollectionConfig.get() as Auth
                    // The flag is read while holding the Auth object's monitor, in step with any
                    // writer that synchronizes on the same object.
                    val enabled = synchronized(auth) {
                        auth.dataCollectionEnabled
                    }
                    val map = TaskUtils.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app)) as Map<*, *>?
                    val out = FirebaseOptionsOut()
                    // A null name or null constants becomes an IllegalStateException, which the
                    // catch turns into a failed result. The constants check runs only after name,
                    // options and flag are already set on out.
                    if (name == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    out.name = name
                    out.options = options
                    out.dataCollectionEnabled = enabled
                    if (map == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    out.pluginConstants = map
                    result.setResult(out)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            15 -> {
                // Kind 15 applies the "enabled" argument to the FirebaseMessaging instance and
                // replies with a single-entry map under "isAutoInitEnabled".
                val arguments = second as Map<*, *>
                val result = third as Result
                try {
                    val messaging = FirebaseMessaging.getInstance()
                    val enabled = arguments["enabled"]
                    // A missing or null "enabled" value throws NullPointerException, and a
                    // non-Boolean value throws ClassCastException. Both are Exceptions, so either
                    // one fails the result.
                    Objects.requireNonNull(enabled)
                    messaging.j(enabled as Boolean)
                    val map: AbstractMap<Any?, Any?> = ArrayBackedMap(0)
                    map.put("isAutoInitEnabled", messaging.f.e())
                    result.setResult(map)
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            16 -> {
                val intent = second as Intent?
                val result = third as Result
                val handler = first as IntentHandler
                // The finally block completes the result with null whether or not handleIntent
                // throws. An exception still propagates out of run() after the result is set.
                try {
                    handler.handleIntent(intent)
                } finally {
                    result.setResult(null)
                }
            }
            17 -> {
                // Kind 17 registers a capture listener in two places: the callback set, and an
                // executor map keyed by the same listener. Adding a listener that is already
                // present leaves the set unchanged but replaces its executor in the map.
                val callbackSet = (first as CameraHolder).captureCallbacks
                val callbacks = callbackSet.callbacks as HashSet<Any?>
                val listener = third as CameraListener?
                callbacks.add(listener)
                (callbackSet.executors as ArrayMap<Any?, Any?>).put(listener, second as Executor?)
            }
            18 -> {
                val task = first as ScreenFlashTask
                CameraLog.debug(
                    "Camera2CapturePipeline",
                    "ScreenFlashTask#preCapture: invoking applyScreenFlashUi",
                )
                // Kind 18 gives the screen flash an absolute deadline three seconds ahead. If now
                // is 1,000,000 ms, expirationTimeMillis is 1,003,000 ms.
                val currentTimeMillis = System.currentTimeMillis()
                val expirationTimeMillis = TimeUnit.SECONDS.toMillis(3L) + currentTimeMillis
                // The flash UI is read from the AtomicReference when run() executes and may be
                // null. The completer is set only after applyScreenFlash returns.
                val flashUi = (second as AtomicReference<*>).get() as ScreenFlashUi?
                task.screenFlash.applyScreenFlash(expirationTimeMillis, flashUi)
                (third as Completer).set(null)
            }
            19 -> {
                // Kind 19 starts a focus-and-metering pass. It converts the requested points into
                // metering rectangles, tears down any pass in progress, installs a new capture
                // callback and schedules a timeout.
                val focus = first as FocusController
                val completer = second as Completer
                val points = third as MeteringPoints
                // An inactive controller fails the completer at once without touching any focus
                // state.
                if (!focus.isActive) {
                    completer.setException(FocusException("Camera is not active."))
                } else {
                    val cropRect = (focus.camera.infoHolder.cameraInfo as CameraInfo).getSensorRect()
                    val aspectRatio: Rational
                    // The preview aspect ratio is used when set. Otherwise it comes from the
                    // sensor rectangle, so a 4000x3000 sensor gives Rational(4000, 3000).
                    if (focus.previewAspectRatio != null) {
                        aspectRatio = focus.previewAspectRatio!!
                    } else {
                        val sensorRect = (focus.camera.infoHolder.cameraInfo as CameraInfo).getSensorRect()
                        aspectRatio = Rational(sensorRect.width(), sensorRect.height())
                    }
                    // AF, AE and AWB each get their own rectangle list, capped by that camera's
                    // region count from CameraCharacteristics. A missing characteristic counts as
                    // 0 regions.
                    val afPoints = points.afPoints as List<*>?
                    val maxAfRegions = focus.camera.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF) as Int?
                    val afRectangles = focus.toMeteringRectangles(afPoints, maxAfRegions ?: 0, aspectRatio, cropRect, 1) as List<MeteringRectangle>
                    val aePoints = points.aePoints as List<*>?
                    val maxAeRegions = focus.camera.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE) as Int?
                    val aeRectangles = focus.toMeteringRectangles(aePoints, maxAeRegions ?: 0, aspectRatio, cropRect, 2) as List<MeteringRectangle>
                    val awbPoints = points.awbPoints as List<*>?
                    val maxAwbRegions = focus.camera.characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB) as Int?
                    val awbRectangles = focus.toMeteringRectangles(awbPoints, maxAwbRegions ?: 0, aspectRatio, cropRect, 4) as List<MeteringRectangle>
                    // If none of the three lists received a rectangle, the request fails with
                    // IllegalArgumentException and the current pass is left running.
                    if (afRectangles.isEmpty() && aeRectangles.isEmpty() && awbRectangles.isEmpty()) {
                        completer.setException(IllegalArgumentException("None of the specified AF/AE/AWB MeteringPoints is supported on this camera."))
                    } else {
                        // From here the previous pass is torn down. Its capture callback is
                        // removed and its completer failed with a cancellation FocusException, so
                        // an older request is settled before the new completer replaces it.
                        val previousCallback = focus.focusCallback
                        (focus.camera.sessionCallbacks.callbacks as HashSet<Any?>).remove(previousCallback)
                        val previousCompleter = focus.pendingCompleter
                        if (previousCompleter != null) {
                            previousCompleter.setException(FocusException("Cancelled by another startFocusAndMetering()"))
                            focus.pendingCompleter = null
                        }
                        (focus.camera.sessionCallbacks.callbacks as HashSet<Any?>).remove(null)
                        // A pending auto-cancel task is cancelled with interruption allowed and
                        // the field cleared, so it cannot act on the new pass.
                        val previousAutoCancel = focus.autoCancelFuture
                        if (previousAutoCancel != null) {
                            previousAutoCancel.cancel(true)
                            focus.autoCancelFuture = null
                        }
                        // The new completer is stored before the rectangles change, so the
                        // callback and timers installed below settle this request.
                        focus.pendingCompleter = completer
                        val afArray = afRectangles.toTypedArray()
                        val aeArray = aeRectangles.toTypedArray()
                        val awbArray = awbRectangles.toTypedArray()
                        val currentCallback = focus.focusCallback
                        val camera = focus.camera
                        (camera.sessionCallbacks.callbacks as HashSet<Any?>).remove(currentCallback)
                        val autoCancel = focus.autoCancelFuture
                        if (autoCancel != null) {
                            autoCancel.cancel(true)
                            focus.autoCancelFuture = null
                        }
                        // The old timeout task is cancelled and cleared before a new one is
                        // scheduled.
                        val timeout = focus.timeoutFuture
                        if (timeout != null) {
                            timeout.cancel(true)
                            focus.timeoutFuture = null
                        }
                        focus.afRectangles = afArray
                        focus.aeRectangles = aeArray
                        focus.awbRectangles = awbArray
                        val sessionUpdateId: Long
                        // With AF rectangles, focus is marked incomplete and the AF trigger is set
                        // after the update is requested. With none, focus is marked completed at
                        // once and no trigger is set.
                        if (afArray.size > 0) {
                            focus.isAfRequested = true
                            focus.isFocusCompleted = false
                            // The id returned by requestUpdate is passed to the
                            // FocusCaptureCallback created below.
                            sessionUpdateId = camera.requestUpdate()
                            focus.setAfTrigger(true)
                        } else {
                            focus.isAfRequested = false
                            focus.isFocusCompleted = true
                            sessionUpdateId = camera.requestUpdate()
                        }
                        focus.afState = 0
                        // afModeSupported is true only when resolveAfMode returns the mode it was
                        // asked for.
                        val afModeSupported = camera.resolveAfMode(1) == 1
                        val callback = FocusCaptureCallback(focus, afModeSupported, sessionUpdateId)
                        focus.focusCallback = callback
                        camera.addCaptureCallback(callback)
                        // The sequence number rises by one per pass and is captured by each
                        // FocusTask. Moving from 6 to 7 leaves any task still holding 6 out of
                        // step with the current pass.
                        val sequence = focus.focusSequence + 1L
                        focus.focusSequence = sequence
                        val timeoutTask = FocusTask(focus, sequence, 2)
                        val unit = TimeUnit.MILLISECONDS
                        val scheduler = focus.scheduler
                        // The timeout fires 5000 ms after scheduling. Auto-cancel is scheduled
                        // only for a positive duration, so 0 or a negative value disables it.
                        focus.timeoutFuture = scheduler.schedule(timeoutTask, 5000L, unit)
                        val autoCancelDuration = points.autoCancelDuration
                        if (autoCancelDuration > 0L) {
                            focus.autoCancelFuture = scheduler.schedule(FocusTask(focus, sequence, 3), autoCancelDuration, unit)
                        }
                    }
                }
            }
            // Kind 20 passes the session and the prepared surface, either of which may be null, to
            // the preview surface's callback.
            20 -> {
                (first as PreviewSurface).callback.onSurfacePrepared(
                    second as CameraCaptureSession?,
                    third as Surface?,
                )
            }
            21 -> {
                // Kind 21 forwards a client-certificate request over a platform channel, but only
                // while the client is still held by the instance manager; otherwise no message is
                // sent.
                val callback = ResultCallback(12)
                val client = first as WebViewHolder
                val api = client.api
                val view = second as WebView
                val request = third as ClientCertRequest
                val registrar = api.registrar
                if (!(registrar.instanceManager as InstanceManager).containsInstance(client)) {
                    org.bouncycastle.jcajce.provider.digest.a_2.w(
                        "missing-instance-error",
                        "Callback to `WebViewClient.onReceivedClientCertRequest` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    val codec = registrar.getCodec()
                    // A MessageChannel is built for each call from the registrar's messenger and
                    // codec. The arguments go as client, view and request in that order, and the
                    // reply passes through a ReplyAdapter wrapping the ResultCallback.
                    MessageChannel(
                        registrar.binaryMessenger as Messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest",
                        codec,
                        null,
                    ).send(ListUtils.of(client, view, request), ReplyAdapter(callback, 17))
                }
            }
            // Kind 22 follows kind 21 for a resource request, sent on the requestLoading channel.
            22 -> {
                val callback = ResultCallback(12)
                val client = first as WebViewHolder
                val api = client.api
                val view = second as WebView
                val request = third as WebResourceRequest
                val registrar = api.registrar
                if (!(registrar.instanceManager as InstanceManager).containsInstance(client)) {
                    org.bouncycastle.jcajce.provider.digest.a_2.w(
                        "missing-instance-error",
                        "Callback to `WebViewClient.requestLoading` failed because native instance was not in the instance manager.",
                        "",
                    )
                } else {
                    val codec = registrar.getCodec()
                    MessageChannel(
                        registrar.binaryMessenger as Messenger,
                        "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading",
                        codec,
                        null,
                    ).send(ListUtils.of(client, view, request), ReplyAdapter(callback, 18))
                }
            }
            else -> {
                // Every other kind logs the handle and the monitor, then removes the pending
                // request from the monitor's listeners. Removing an absent or null request changes
                // nothing.
                val monitor = first as RequestMonitor
                Log.d("RequestMonitor", "RequestListener " + (second as RequestHandle?) + " done " + monitor)
                (monitor.listeners as MutableList<Any?>).remove(third as PendingRequest?)
            }
        }
    }
}
