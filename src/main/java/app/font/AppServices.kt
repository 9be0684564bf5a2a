package app.font

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Parcel

import callbacks.ResultHolder
import callbacks.TaskResultBinder
import digest.EngineProvider
import dynamite.ModuleLoader
import dynamite.VersionSource
import engine.MessageDispatcher
import eventlog.LogDispatcher
import eventlog.LogRegistry
import eventlog.LogSettings
import events.EventSink
import factories.InstanceCreator
import fonts.GenericFamily
import fonts.TypefaceFactory
import fonts.WeightSpec
import graphics.ColorValue
import graphics.GradientBrush
import handlers.DefaultHandler
import locator.ServiceLocator
import logging.EventLogger
import menu.MenuCallback
import menu.MenuModel
import messaging.CallCodec
import messaging.ChannelBinding
import platform.ConfigSource
import platform.ContextHolder
import platform.IdentitySource
import remote.ServiceClient
import remote.ServiceProxy
import remote.SharedRegistry
import remotecall.RemoteCall
import routing.CallRouter
import sync.StorageBackend
import sync.SyncManager
import tasks.AsyncResult
import tasks.AsyncResults
import tasks.ResultContinuation
import tasks.ResultSource
import textstyle.TypefaceStyles
import timing.WallClock
import tuples.ValuePair

import java.io.Serializable
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.Provider

/**
 * One instance implements several unrelated callback interfaces. Only create reads kind, using it
 * to pick which object to build; every other override behaves the same for all kinds.
 */
class AppServices : InstanceCreator, TypefaceFactory, VersionSource, WallClock, EventSink, EngineProvider, MenuCallback, RemoteCall, ResultContinuation {

    /**
     * Values 1, 4 and 21 have their own branch in create, and every other value takes the
     * event-logger branch, e.g. DEFAULT with 19 or the messenger constructor with 15.
     */
    val kind: Int

    constructor(kind: Int) {
        this.kind = kind
    }

    constructor(holder: ResultHolder) {
        kind = 6
    }

    constructor(messenger: MessageDispatcher) {
        kind = 15
        // Calls arriving on the "flutter/deferredcomponent" channel go to a CallRouter wrapping
        // this instance with selector 26.
        val router = CallRouter(this, 26)
        ChannelBinding(messenger, "flutter/deferredcomponent", CallCodec.DEFAULT, null).setHandler(router)
        SharedRegistry.instance()
        HashMap<Any, Any>()
    }

    override fun accept(client: Any?, completionSource: Any?) {
        // Both casts throw ClassCastException if the arguments are not a ServiceClient and a
        // ResultSource.
        val serviceClient = client as ServiceClient
        val source = completionSource as ResultSource
        val callback = TaskResultBinder(source, 1)
        val proxy = serviceClient.i() as ServiceProxy
        val parcel: Parcel = Parcel.obtain()
        // The parcel holds the proxy's interface token followed by the TaskResultBinder wrapping
        // the completion source, and is sent with transaction code 3.
        parcel.writeInterfaceToken(proxy.descriptor)
        parcel.writeStrongBinder(callback)
        proxy.transact(parcel, 3)
    }

    override fun onCloseMenu(menu: MenuModel?, allMenusAreClosing: Boolean) {
    }

    @Throws(NoSuchAlgorithmException::class)
    override fun getInstance(name: String, provider: Provider?): Any {
        // A null provider uses the platform lookup over all installed providers; otherwise only
        // the given provider is asked, and an unknown algorithm raises NoSuchAlgorithmException in
        // both cases.
        return if (provider == null) {
            MessageDigest.getInstance(name)
        } else {
            MessageDigest.getInstance(name, provider)
        }
    }

    override fun createNamed(family: GenericFamily, weight: WeightSpec, style: Int): Typeface {
        var familyName: String = family.name
        // Weight buckets of 100 pick the font file suffix
        val bucket: Int = weight.weight / 100
        if (bucket >= 0 && bucket < 2) {
            familyName = familyName + "-thin"
        } else if (2 <= bucket && bucket < 4) {
            familyName = familyName + "-light"
        } else if (bucket != 4) {
            if (bucket == 5) {
                familyName = familyName + "-medium"
            } else if ((6 > bucket || bucket >= 8) && 8 <= bucket && bucket < 11) {
                familyName = familyName + "-black"
            }
        }
        var typeface: Typeface? = null
        // The suffixed candidate is kept only if it differs from both the default typeface for
        // this style and the null-family result. Matching either one means the platform fell back
        // instead of finding the family.
        if (familyName.length != 0) {
            val candidate: Typeface = createTypeface(familyName, weight, style)
            // Only use the suffixed family if it did not fall back to a default typeface
            if (candidate != Typeface.create(Typeface.DEFAULT, TypefaceStyles.toStyle(weight, style)) &&
                candidate != createTypeface(null, weight, style)
            ) {
                typeface = candidate
            }
        }
        // When no suffix applied or the suffixed family fell back, the unsuffixed family name is
        // used with the same weight and style.
        return typeface ?: createTypeface(family.name, weight, style)
    }

    override fun getRemoteVersion(context: Context, moduleId: String, forceStaging: Boolean): Int {
        return ModuleLoader.remoteVersion(context, moduleId, forceStaging)
    }

    override fun onEvent(code: Int, payload: Serializable?) {
    }

    override fun getLocalVersion(context: Context, moduleId: String): Int {
        return ModuleLoader.localVersion(context, moduleId)
    }

    override fun onOpenSubMenu(menu: MenuModel?): Boolean {
        return false
    }

    override fun currentTimeMillis(): Long {
        return System.currentTimeMillis()
    }

    override fun createDefault(weight: WeightSpec, style: Int): Typeface {
        return createTypeface(null, weight, style)
    }

    /**
     * Each call resolves its dependencies from the locator afresh and returns a new object. Kind 1
     * wraps the Context and kind 4 builds a SyncManager from three resolved services.
     */
    override fun create(container: ServiceLocator): Any? {
        when (kind) {
            1 -> {
                val context = container.resolve(Context::class.java)
                return ContextHolder(context)
            }
            4 -> {
                val storage = container.resolve(StorageBackend::class.java)
                val identity = container.resolve(IdentitySource::class.java)
                val config = container.resolve(ConfigSource::class.java)
                return SyncManager(storage, identity, config)
            }
            21 -> {
                // ConfigSource is resolved but its value is discarded; the returned handler does
                // not depend on it.
                container.resolve(ConfigSource::class.java)
                return DefaultHandler(0)
            }
            else -> {
                // Same pattern as kind 21: ConfigSource is resolved and not used by the code
                // below.
                container.resolve(ConfigSource::class.java)
                val registryClass = LogRegistry::class.java
                // Holding the LogRegistry class monitor makes the null check and lazy creation of
                // LogRegistry.instance atomic across threads. The inner synchronized on the same
                // class simply re-enters this monitor.
                synchronized(registryClass) {
                    // Bit 1 and bit 2 each mark a required property as set; any clear bit adds
                    // that property's name to the exception message below.
                    val flags: Byte = (1 or 2).toByte()
                    if (flags.toInt() != 3) {
                        val builder = StringBuilder()
                        if ((flags.toInt() and 1) == 0) {
                            builder.append(" enableFirelog")
                        }
                        if ((flags.toInt() and 2) == 0) {
                            builder.append(" firelogEventType")
                        }
                        throw IllegalStateException("Missing required properties:" + builder.toString())
                    }
                    val settings = LogSettings()
                    synchronized(registryClass) {
                        if (LogRegistry.instance == null) {
                            LogRegistry.instance = LogDispatcher(0)
                        }
                        // Every pass through this branch registers a new LogSettings with the
                        // shared dispatcher before returning a fresh EventLogger.
                        LogRegistry.instance!!.register(settings)
                    }
                }
                return EventLogger(0)
            }
        }
    }

    override fun release() {
    }

    override fun then(result: Any?): AsyncResult {
        // A bundle containing "google.messenger" yields a completed null result; any other bundle,
        // including null, is passed through as the completed value.
        val bundle: Bundle? = result as Bundle?
        return if (bundle != null && bundle.containsKey("google.messenger")) {
            AsyncResults.completed(null)
        } else {
            AsyncResults.completed(bundle)
        }
    }

    fun contains(sequence: CharSequence?): Boolean {
        return false
    }

    companion object {
        @JvmField
        val DEFAULT: AppServices = AppServices(19)

        @JvmStatic
        fun createTypeface(familyName: String?, weight: WeightSpec, style: Int): Typeface {
            // With no style bits, normal weight and a null or empty family, Typeface.DEFAULT is
            // returned directly without building a typeface.
            if (style == 0 && weight == WeightSpec.NORMAL && (familyName == null || familyName.length == 0)) {
                return Typeface.DEFAULT
            }
            // Both remaining paths use the same Android style int derived from weight and style.
            val androidStyle: Int = TypefaceStyles.toStyle(weight, style)
            if (familyName != null && familyName.length != 0) {
                return Typeface.create(familyName, androidStyle)
            }
            return Typeface.defaultFromStyle(androidStyle)
        }

        @JvmStatic
        fun createGradient(colors: List<*>, endY: Float, mask: Int): GradientBrush {
            // Only bit 4 of mask is read. When set, endY is ignored and the end point lies at
            // positive infinity, e.g. mask 4 with endY 120 still ends at (0, +inf).
            val end: Float = if ((mask and 4) != 0) Float.POSITIVE_INFINITY else endY
            // Offsets pack x into the high and y into the low 32 bits
            val startOffset: Long = (0.0f.toRawBits().toLong() shl 32) or (0.0f.toRawBits().toLong() and 0xffffffffL)
            // The end offset keeps x at 0 and puts end's float bits in the low word, so the
            // gradient runs from (0, 0) to (0, end).
            val endOffset: Long = (0.0f.toRawBits().toLong() shl 32) or (end.toRawBits().toLong() and 0xffffffffL)
            return GradientBrush(colors, null, startOffset, endOffset)
        }

        @JvmStatic
        fun createGradientFromStops(colorStops: Array<ValuePair>): GradientBrush {
            // The loops read this copy, so changes to the caller's array during the build do not
            // affect the result.
            val stops = colorStops.copyOf()
            val startOffset: Long = (0.0f.toRawBits().toLong() shl 32) or (0.0f.toRawBits().toLong() and 0xffffffffL)
            val endOffset: Long = (0.0f.toRawBits().toLong() shl 32) or
                (Float.POSITIVE_INFINITY.toRawBits().toLong() and 0xffffffffL)
            val length = stops.size
            val colorList = ArrayList<ColorValue>(length)
            for (index in 0 until length) {
                // Each pair's second element must be a ColorValue and its first a Number, or a
                // ClassCastException is thrown. A new ColorValue with the same value is added to
                // the list.
                val value: Long = (stops[index].second as ColorValue).value
                colorList.add(ColorValue(value))
            }
            val positionCount = stops.size
            val positions = ArrayList<Float>(positionCount)
            for (index in 0 until positionCount) {
                positions.add((stops[index].first as Number).toFloat())
            }
            // Colors and positions are parallel lists of equal length, here always spanning (0, 0)
            // to (0, +inf). Unlike createGradient, which passes null, this supplies explicit stop
            // positions.
            return GradientBrush(colorList, positions, startOffset, endOffset)
        }
    }
}
