// Stand-in for Flutter's engine side of a plugin's method channel (io.flutter.plugin.common), which is not
// served here: the Flutter host (or a test playing it) sends a MethodCall through the BinaryMessenger to the
// handler registered for the channel's name, and the handler answers through its Result.
package io.flutter.plugin.common

interface BinaryMessenger {
    fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Non-map arguments give null here; Flutter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<String, Any?>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMethodCallHandler(name, handler)
}
