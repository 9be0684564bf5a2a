/*
 * Wraps one object, held in target, behind many callback and accessor interfaces, so that a single
 * class can serve as a reply channel, image-plane accessor, binder-call dispatcher, path builder,
 * scope stack, transform helper or sign-in store holder. Each method casts target to the one type
 * it needs, so an instance works only for the methods that match how it was built; any other call
 * throws ClassCastException. The secondary constructors set kind and target together, and
 * getInstance caches one instance built from a Context. The kind field is read only by
 * dispatchParcelCall, which uses it to choose which binder call to make.
 */
package app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.media.Image
import android.os.Build
import android.os.Parcel
import android.text.TextUtils
import android.util.Log
import android.view.View

import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import androidx.recyclerview.widget.RecyclerView

import apioptions.ApiVersion
import apioptions.CallOptions

import bridge.handlers.PluginHandler

import camera.PlaneAccess
import camera.PreviewUseCase
import camera.SessionQuery
import camera.StillCaptureUseCase
import camera.UseCaseBase

import capture.CameraInfoSource
import capture.CaptureSource
import capture.SourceProvider

import channel.PermissionListener
import channel.ResultReply

import checks.StateChecks

import collect.Appends
import collect.CapacityMath
import collect.ListOps

import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import common.BitmapSizes
import common.ConfigHolder
import common.ConfigSource
import common.GroupValidator
import common.Logger
import common.ModelSource
import common.ThicknessMode

import concurrent.Completer
import concurrent.CompleterResolver

import config.OptionsBuilder

import credentialclient.CredentialCallback
import credentialclient.CredentialClient
import credentialclient.CredentialService
import credentialclient.CredentialServiceProxy

import credentials.CredentialRequest

import decoding.HeaderListener

import errors.IllegalBranchException

import feature.FeatureSpec

import fragment.FragmentHost
import fragment.LaunchedRequest

import futures.FutureChain
import futures.FutureListener

import graphics.GraphicsChecks

import grouping.FeatureGroup
import grouping.UseCaseType

import identity.IdentityCallback
import identity.IdentityClient
import identity.IdentityOptions
import identity.IdentityParcels
import identity.IdentityRequest
import identity.IdentityServiceProxy

import imageoptions.DecodeOptions

import imaging.ImageCallback
import imaging.ImageRequest
import imaging.RequestHandle

import indexed.Entry
import indexed.EntryLookup

import io.flutter.view.l_2

import java.io.IOException
import java.nio.ByteBuffer
import java.security.NoSuchAlgorithmException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashSet
import java.util.concurrent.locks.ReentrantLock

import javax.crypto.NoSuchPaddingException

import kinds.CameraFeature

import listeners.StatusListener

import messaging.MessageReply

import options.DetectorOptions

import org.json.JSONException

import parcels.ParcelWriter

import pending.TaskSource
import pending.TaskState

import platform.DeviceInfo

import processing.ImageSink

import request.SessionRequest

import resolution.ResolveResult
import resolution.Resolved
import resolution.Unsupported
import resolution.UnsupportedCombination

import results.ActivityOutcome
import results.OutcomeCallback

import runnables.ResultAction

import secure.SecureStore
import secure.ValueReader

import session.SessionApi
import session.TaskCallback

import shared.HostBinding
import shared.SessionClient
import shared.SessionParcels
import shared.SessionServiceProxy

import usecases.ConfigException
import usecases.UseCaseChecks

/**
 * kind and target are the only instance state; target is mutable because the Context and
 * PluginHandler constructors fill it in after delegating with null.
 */
class MultiHandler(val kind: Int, var target: Any?) : 
    SourceProvider, PlaneAccess, FutureListener, ConfigSource, CompleterResolver, ImageCallback, 
    StatusListener, OutcomeCallback, ValueReader, com.dexterous.flutterlocalnotifications.g_2, EntryLookup,
    PermissionListener {

    companion object {
        /**
         * Shared instance created lazily by getInstance; it stays null until the first call.
         */
        var instance: MultiHandler? = null

        /**
         * Returns null when the use cases can serve the feature; otherwise it names the use case
         * type that is missing. For example, an IMAGE_FORMAT feature with only a PreviewUseCase
         * yields an UnsupportedCombination naming IMAGE_CAPTURE.
         */
        fun resolveFormatError(feature: FeatureSpec, list: List<UseCaseBase>): UnsupportedCombination? {
            val hasImageType = list.any { it is StillCaptureUseCase }
            // A video-type feature is satisfied by either a preview or any use case that
            // UseCaseChecks treats as video capture.
            val hasVideoType = list.any { it is PreviewUseCase || UseCaseChecks.isVideoCapture(it) }
            // Feature types other than the four listed throw IllegalBranchException rather than
            // being treated as supported.
            val message = when (feature.type()) {
                CameraFeature.IMAGE_FORMAT -> {
                    if (!hasImageType) {
                        UseCaseType.IMAGE_CAPTURE.toString()
                    } else {
                        null
                    }
                }
                CameraFeature.DYNAMIC_RANGE,
                CameraFeature.FPS_RANGE,
                CameraFeature.VIDEO_STABILIZATION -> {
                    if (!hasVideoType) {
                        UseCaseType.PREVIEW.toString() + " or " + UseCaseType.VIDEO_CAPTURE
                    } else {
                        null
                    }
                }
                else -> throw IllegalBranchException(0)
            }
            return if (message != null) {
                UnsupportedCombination(message, feature)
            } else {
                null
            }
        }

        // Digits, '#' and '*'
        fun isDialPadChar(code: Int): Boolean {
            return 48 <= code && code <= 57 || code == 35 || code == 42
        }

        /**
         * Both the annotation and the explicit block lock on the class, so concurrent first calls
         * create only one instance.
         */
        @kotlin.jvm.Synchronized
        fun getInstance(context: Context): MultiHandler {
            // The cached instance is built from the application context rather than from the
            // context the caller passed in.
            val applicationContext = context.applicationContext
            synchronized(MultiHandler::class.java) {
                return instance ?: MultiHandler(applicationContext).also { instance = it }
            }
        }
    }

    /**
     * Session form: kind 11 selects the session branch of dispatchParcelCall, and the request
     * becomes target.
     */
    constructor(api: SessionApi, request: SessionRequest) : this(11, request)

    constructor(value: Any, kind: Int) : this(kind, value)

    /**
     * Picks a container for target from kind: 21 gives an ArrayList of capacity 32 for the path
     * builders, 25 gives a TaskState, and any other kind gives an ArrayDeque of capacity 16 for
     * the scope-stack methods.
     */
    constructor(kind: Int) : this(kind, when (kind) {
        21 -> ArrayList<Any>(32)
        25 -> TaskState()
        else -> ArrayDeque<Any>(16)
    })

    /**
     * Sign-in form: kind 0 with a SignInStore as target, which clearStorage later relies on.
     */
    constructor(context: Context) : this(0, null) {
        val prefs = SignInStore.getInstance(context)
        this.target = prefs
        // prepare runs before any readValue call, so the reads below see a prepared store.
        prefs.prepare()
        val email = prefs.readValue("defaultGoogleSignInAccount")
        // Options are looked up only when a default account email is stored, under a key scoped to
        // that email.
        if (!TextUtils.isEmpty(email)) {
            val opts = prefs.readValue(SignInStore.scopedKey("googleSignInOptions", email))
            if (opts != null) {
                // A JSONException is caught and ignored, so malformed stored options do not stop
                // construction.
                try {
                    GoogleSignInOptions.b(opts)
                } catch (e: JSONException) {
                }
            }
        }
    }

    constructor(quirks: PluginHandler) : this(12, null) {
        // target is null when the handler has no IncorrectJpegMetadataQuirk, because the cast is
        // to a nullable type.
        val quirk = quirks.find(IncorrectJpegMetadataQuirk::class.java) as IncorrectJpegMetadataQuirk?
        this.target = quirk
    }

    /**
     * Needs target to be a ModelSource; the model is handed to the config holder through a new
     * PluginHandler.
     */
    override fun buildCameraConfig(): DetectorOptions {
        val builder = OptionsBuilder(0)
        // The thickness mode comes only from DeviceInfo.prefersThick, not from anything stored in
        // this instance.
        val mode = if (DeviceInfo.prefersThick()) ThicknessMode.TYPE_THICK else ThicknessMode.TYPE_THIN
        builder.mode = mode
        val model = this.target as ModelSource
        val holder = ConfigHolder(PluginHandler(16, false).apply { this.target = model })
        builder.holder = holder
        return DetectorOptions(builder, 0)
    }

    /**
     * Measures the bitmap once and passes that size to the ImageSink held in target along with the
     * request and map.
     */
    override fun onImageProcessed(request: ImageRequest, bitmap: Bitmap, map: Map<*, *>) {
        val size = BitmapSizes.measure(bitmap)
        val sink = this.target as ImageSink
        sink.deliver(request, bitmap, map, size)
    }

    override fun onFailure(e: Throwable) {
    }

    override fun onStatusChanged(code: Int) {
    }

    /**
     * Forwards the boolean unchanged as a success result on the ResultReply held in target.
     */
    override fun onToggle(key: Boolean) {
        val value = key
        val reply = this.target as ResultReply
        reply.success(value)
    }

    /**
     * Handles a message map with a "type" key; every path ends with reply(null), and no other
     * result is sent back.
     */
    override fun handleAccessibilityMessage(message: Any, reply: MessageReply) {
        val host = this.target as HostBinding
        // With no delegate attached, the message is acknowledged and otherwise ignored.
        if (host.delegate as io.flutter.view.a_2? == null) {
            reply.reply(null)
            return
        }
        // A missing "type" throws on the non-null String cast; "data" may be absent, but tooltip
        // and announce then throw at data!!.
        val map = message as HashMap<*, *>
        val type = map["type"] as String
        val data = map["data"] as HashMap<*, *>?
        when (type) {
            "tooltip" -> {
                val msg = data!!["message"] as String?
                if (msg != null) {
                    val delegate = host.delegate as io.flutter.view.a_2
                    // Tooltips are turned into an accessibility event only below SDK 28; on newer
                    // SDKs the message is acknowledged and nothing is sent.
                    if (Build.VERSION.SDK_INT < 28) {
                        val bridge = delegate.a as l_2
                        val event = bridge.e(0, 32)
                        event.text.add(msg)
                        bridge.i(event)
                    }
                }
            }
            "announce" -> {
                val msg = data!!["message"] as String?
                if (msg != null) {
                    val delegate = host.delegate as io.flutter.view.a_2
                    // From SDK 36 a deprecation warning is logged, yet the announcement below is
                    // still made.
                    if (Build.VERSION.SDK_INT >= 36) {
                        Log.w("AccessibilityBridge", "Using AnnounceSemanticsEvent for accessibility is deprecated on Android. Migrate to using semantic properties for a more robust and accessible user experience.\nFlutter: If you are unsure why you are seeing this bug, it might be because you are using a widget that calls this method. See https://github.com/flutter/flutter/issues/165510 for more details.\nAndroid documentation: https://developer.android.com/reference/android/view/View#announceForAccessibility(java.lang.CharSequence)")
                    }
                    val bridge = delegate.a as l_2
                    bridge.a.announceForAccessibility(msg)
                }
            }
            "tap" -> {
                // tap, focus and longPress read nodeId from the top-level map, not from data; a
                // missing id skips the action.
                val id = (map["nodeId"] as Int?)
                if (id != null) {
                    val delegate = host.delegate as io.flutter.view.a_2
                    (delegate.a as l_2).h(id, 1)
                }
            }
            "focus" -> {
                val id2 = (map["nodeId"] as Int?)
                if (id2 != null) {
                    val delegate = host.delegate as io.flutter.view.a_2
                    (delegate.a as l_2).h(id2, 8)
                }
            }
            "longPress" -> {
                val id3 = (map["nodeId"] as Int?)
                if (id3 != null) {
                    val delegate = host.delegate as io.flutter.view.a_2
                    (delegate.a as l_2).h(id3, 2)
                }
            }
        }
        reply.reply(null)
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun readSecureValue(key: String): Any? {
        // The second argument to read is always null here, and the checked crypto exceptions from
        // the store propagate to the caller.
        val store = this.target as SecureStore
        return store.read(key, null)
    }

    /**
     * Stores the completer in the FutureChain held in target and returns a label used only as a
     * description.
     */
    override fun chainFuture(completer: Completer): Any {
        val chain = this.target as FutureChain
        val unset = chain.completer == null
        // Allows one completer per chain: a second call fails the state check before anything is
        // overwritten.
        StateChecks.checkState(unset, "The result can only set once!")
        chain.completer = completer
        return "FutureChain[$chain]"
    }

    /**
     * Builds a binder transaction by hand, with the branch chosen by kind. Each branch wraps the
     * TaskSource in a callback binder, so the remote reply completes that task.
     */
    override fun dispatchParcelCall(client: Any, source: Any) {
        val t = this.target
        when (kind) {
            11 -> {
                val sessionClient = client as SessionClient
                val taskSource = source as TaskSource
                val callback = TaskCallback(taskSource, 0)
                val service = sessionClient.i() as SessionServiceProxy
                val parcel = Parcel.obtain()
                // The write order of interface token, callback binder and then payload must match
                // what the remote service reads; reordering the writes corrupts the call.
                parcel.writeInterfaceToken(service.descriptor)
                val marker = SessionParcels.marker
                parcel.writeStrongBinder(callback)
                val request = t as SessionRequest
                // The 1 written before writeToParcel marks a non-null parcelable, following the
                // AIDL layout for nullable parcelables.
                parcel.writeInt(1)
                request.writeToParcel(parcel, 0)
                service.transact(parcel, 1)
            }
            // Credential branch, reached only when kind is 13; target must be a CredentialRequest.
            13 -> {
                val taskSource = source as TaskSource
                val credentialClient = client as CredentialClient
                val callback = CredentialCallback(taskSource, 1)
                val service = credentialClient.i() as CredentialService
                val version = ApiVersion(-1, -1, 0, true)
                val options = CallOptions(version, false)
                options.enabled = false
                val proxy = service as CredentialServiceProxy

                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                val marker = ParcelWriter.marker
                parcel.writeStrongBinder(callback)

                // The request is written before the call options, and that order is part of the
                // parcel layout.
                ParcelWriter.writeParcelable(parcel, t as CredentialRequest)
                ParcelWriter.writeParcelable(parcel, options)
                
                proxy.transact(parcel, 6)
            }
            else -> {
                // Any kind other than 11 or 13 lands here, so target must then be an
                // IdentityRequest.
                val taskSource = source as TaskSource
                val identityClient = client as IdentityClient
                val request = t as IdentityRequest
                val callback = IdentityCallback(request, taskSource, 0)
                val service = identityClient.i() as IdentityServiceProxy
                val options = IdentityOptions.defaults()
                // Unlike the other branches, the service proxy supplies the parcel, already
                // prepared.
                val parcel = service.obtainData()
                val marker = IdentityParcels.marker
                parcel.writeStrongBinder(callback)
                parcel.writeString(request.callerId)
                IdentityParcels.writeParcelable(parcel, options)
                service.transact(parcel, 2)
            }
        }
    }

    /**
     * ImageDecoder.createSource with a ByteBuffer needs API 28 or later. HeaderListener receives
     * this instance when the header is read.
     */
    fun decodeImage(buffer: ByteBuffer, options: DecodeOptions): Bitmap? {
        val source = ImageDecoder.createSource(buffer)
        try {
            return ImageDecoder.decodeBitmap(source, HeaderListener(this))
        } catch (e: IOException) {
            // A decode IOException is logged and turned into a null result, so callers must handle
            // null.
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e)
            return null
        }
    }

    // Tries each remaining optional feature with and without it, preferring the first supported group.
    fun resolveFeatureGroup(
        query: SessionQuery,
        list: ArrayList<FeatureSpec>,
        index: Int,
        selected: List<FeatureSpec>
    ): ResolveResult {
        // Base case: every optional feature has been kept or dropped. The query's own features
        // come first and the selected ones follow in order, with duplicates removed by the
        // LinkedHashSet.
        if (index >= list.size) {
            val set = query.features
            val size = selected.size
            // Sized for the combined count, so adding both collections does not force the set to
            // grow.
            val capacity = CapacityMath.capacityFor(set.size + size)
            val linkedHashSet = LinkedHashSet<FeatureSpec>(capacity)
            linkedHashSet.addAll(set)
            Appends.addAll(selected, linkedHashSet)
            Logger.debug("DefaultFeatureGroupResolver", "getFeatureListResolvedByPriority: features = $linkedHashSet, useCases = ${query.useCases}")
            val group = FeatureGroup(linkedHashSet)
            val info = this.target as CameraInfoSource
            // The first unsupported feature ends the check; GroupValidator then judges the group
            // as a whole, using the CameraInfoSource in target.
            for (feature in linkedHashSet) {
                val supported = feature.isSupported(query, info)
                if (!supported) {
                    Logger.debug("CameraInfoInternal", "${feature} is not supported.")
                    return Unsupported.instance
                }
            }
            // Both validation exceptions are treated as an unsupported group, not propagated.
            try {
                GroupValidator.validate(info, query, group)
            } catch (e: IllegalArgumentException) {
                Logger.warn("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return Unsupported.instance
            } catch (e: ConfigException) {
                Logger.warn("CameraInfoInternal", "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e)
                return Unsupported.instance
            }
            return Resolved(FeatureGroup(linkedHashSet))
        }
        val nextIndex = index + 1
        val next = list[index]
        // Keeping the feature is tried before dropping it, so earlier list entries win. With list
        // [A, B] the order is {A,B}, {A}, {B}, {}; n optional features can mean up to 2^n leaf
        // checks.
        val result = resolveFeatureGroup(
            query,
            list,
            nextIndex,
            ListOps.plus(selected, next)
        )
        // The branch without the feature runs only if the branch with it failed; when both fail,
        // Unsupported is returned.
        return if (result is Resolved) result else resolveFeatureGroup(query, list, nextIndex, selected)
    }

    /**
     * Needs target to be a CaptureSource.
     */
    override fun getSource(): CaptureSource {
        return this.target as CaptureSource
    }

    /**
     * Always returns null, whatever the request.
     */
    override fun onCreateRequest(request: ImageRequest): RequestHandle? {
        return null
    }

    /**
     * Replies on the ResultReply in target with the fixed error code permissionRequestInProgress
     * and no details.
     */
    override fun reportPermissionBusy() {
        (this.target as ResultReply).error("permissionRequestInProgress", "Another permission request is already in progress", null)
    }

    /**
     * This and the stride getters need target to be an Image.Plane.
     */
    override fun getBuffer(): ByteBuffer {
        return (this.target as Image.Plane).buffer
    }

    /**
     * Returns the Entry held in target for every index.
     */
    override fun get(index: Int): Entry {
        return this.target as Entry
    }

    /**
     * The path builders need target to be the ArrayList made for kind 21, and they append nodes in
     * call order.
     */
    fun addPointTo(x: Float, y: Float) {
        (this.target as ArrayList<Any>).add(path.PointNode(x, y))
    }

    fun addHorizontalTo(x: Float) {
        (this.target as ArrayList<Any>).add(path.HorizontalNode(x))
    }

    fun addRoundRectTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        (this.target as ArrayList<Any>).add(path.RoundRectNode(x1, y1, x2, y2))
    }

    fun addCurveTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        (this.target as ArrayList<Any>).add(path.CurveNode(x1, y1, x2, y2))
    }

    fun addCubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        (this.target as ArrayList<Any>).add(path.CubicNode(x1, y1, x2, y2, x3, y3))
    }

    fun addQuadraticTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        (this.target as ArrayList<Any>).add(path.QuadraticNode(x1, y1, x2, y2, x3, y3))
    }

    fun addMoveTo(x: Float, y: Float) {
        (this.target as ArrayList<Any>).add(path.MoveNode(x, y))
    }

    /**
     * Appends the shared CloseNode instance, so every close in the list is the same object.
     */
    fun addClosePath() {
        (this.target as ArrayList<Any>).add(path.CloseNode.instance)
    }

    fun addRelativePointTo(x: Float, y: Float) {
        (this.target as ArrayList<Any>).add(path.RelativePointNode(x, y))
    }

    fun addVerticalTo(y: Float) {
        (this.target as ArrayList<Any>).add(path.VerticalNode(y))
    }

    /**
     * Any animation on the child is cleared before removal; removeViewAt runs even when no child
     * exists at that index.
     */
    fun removeChildAt(index: Int) {
        val recyclerView = this.target as RecyclerView
        val child: View? = recyclerView.getChildAt(index)
        if (child != null) {
            RecyclerView.H(child)
            child.clearAnimation()
        }
        recyclerView.removeViewAt(index)
    }

    // The size is packed as two float bit patterns: width in the high half, height in the low half.
    fun setBoundsSize(left: Float, top: Float, right: Float, bottom: Float) {
        // The new size is the current packed size minus the insets. For example, 100x50 with left
        // and right 10 and top and bottom 5 gives 80x40.
        val host = this.target as HostBinding
        val transform = host.transform()
        val width = java.lang.Float.intBitsToFloat((host.packedSize() shr 32).toInt()) - (right + left)
        val height = java.lang.Float.intBitsToFloat((host.packedSize() and 0xFFFFFFFFL).toInt()) - (bottom + top)
        val packed = (java.lang.Float.floatToRawIntBits(width).toLong() shl 32) or
                (java.lang.Float.floatToRawIntBits(height).toLong() and 0xFFFFFFFFL)
        // NaN also fails these >= checks, so a NaN width or height is reported just like a
        // negative one.
        if (!(java.lang.Float.intBitsToFloat((packed shr 32).toInt()) >= 0.0f && java.lang.Float.intBitsToFloat((packed and 0xFFFFFFFFL).toInt()) >= 0.0f)) {
            GraphicsChecks.fail("Width and height must be greater than or equal to zero")
        }
        // The size is applied first and then the transform is moved by the left and top insets, so
        // content starts inside the inset.
        host.applyPackedSize(packed)
        transform.translate(left, top)
    }

    fun translateBy(dx: Float, dy: Float) {
        (this.target as HostBinding).transform().translate(dx, dy)
    }

    /**
     * pivot uses the same packing as setBoundsSize: x in the high 32 bits, y in the low 32 bits.
     */
    fun scaleAroundPivot(scaleX: Float, scaleY: Float, pivot: Long) {
        val transform = (this.target as HostBinding).transform()
        val xBits = (pivot shr 32).toInt()
        val pivotX = java.lang.Float.intBitsToFloat(xBits)
        val yBits = (pivot and 0xFFFFFFFFL).toInt()
        val pivotY = java.lang.Float.intBitsToFloat(yBits)
        // Translating to the pivot, scaling, and then translating back by the negated pivot makes
        // the scale act around the pivot rather than the origin.
        transform.translate(pivotX, pivotY)
        transform.scale(scaleX, scaleY)
        val px = java.lang.Float.intBitsToFloat(xBits)
        val negX = -px
        val py = java.lang.Float.intBitsToFloat(yBits)
        transform.translate(negX, -py)
    }

    /**
     * Needs target to be the SignInStore set by the Context constructor; the store's own lock is
     * held while its preferences are cleared.
     */
    @kotlin.jvm.Synchronized
    fun clearStorage() {
        val store = this.target as SignInStore
        val lock: ReentrantLock = store.lock
        lock.lock()
        try {
            // apply updates the in-memory preferences at once and writes them to disk
            // asynchronously.
            store.prefs.edit().clear().apply()
        } finally {
            lock.unlock()
        }
    }

    /**
     * Needs the ArrayDeque target; any unclosed scope left on it raises an IOException that
     * reports the stack size and the top scope.
     */
    @kotlin.jvm.Throws(IOException::class)
    fun checkStackEmpty() {
        val stack = this.target as ArrayDeque<Long>
        if (!stack.isEmpty()) {
            throw IOException("data item not completed, stackSize: ${stack.size} scope: ${currentScope()}")
        }
    }

    /**
     * Reads the top of the stack without removing it, and returns 0 when the stack is empty.
     */
    fun currentScope(): Long {
        val stack = this.target as ArrayDeque<Long>
        return if (stack.isEmpty()) 0L else stack.peek()!!
    }

    /**
     * Throws only when the current scope differs from the expected one and is -1 or -2. For
     * example, current -1 with scope 5 throws, while current 7 with scope 5 returns silently.
     */
    @kotlin.jvm.Throws(IOException::class)
    fun expectScope(scope: Long) {
        var current = currentScope()
        if (current == scope) return
        if (current != -1L) {
            if (current != -2L) return
            current = -2L
        }
        throw IOException("expected non-string scope or scope $scope but found $current")
    }

    override fun getRowStride(): Int {
        return (this.target as Image.Plane).rowStride
    }

    override fun getPixelStride(): Int {
        return (this.target as Image.Plane).pixelStride
    }

    /**
     * The delivered result is ignored; only the ResultAction in target is run.
     */
    override fun onResultDelivered(result: Any?) {
        (this.target as ResultAction).run()
    }

    /**
     * Delivers an activity result to the fragment that launched the most recent request.
     */
    override fun onActivityResult(outcome: Any) {
        val result = outcome as ActivityOutcome
        val host = this.target as FragmentHost
        // pollLast takes the newest launched request, so results are matched last-in, first-out,
        // and that request is removed even when no fragment is found.
        val request = host.launchedRequests.pollLast() as LaunchedRequest?
        if (request == null) {
            Log.w("FragmentManager", "No Activities were started for result for $this")
            return
        }
        val store = host.store
        val who = request.who
        // The fragment is looked up by its who key, so a fragment that has since left the store
        // gets only a log warning.
        val fragment = store.findByWho(who)
        val resultCode = result.resultCode
        if (fragment != null) {
            fragment.onResult(request.requestCode, resultCode, result.data)
        } else {
            Log.w("FragmentManager", "Activity result delivered for unknown Fragment $who")
        }
    }
}
