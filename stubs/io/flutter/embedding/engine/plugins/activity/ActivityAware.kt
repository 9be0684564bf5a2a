// Stand-in for Flutter's ActivityAware plugin interface (not served here): the engine hands a plugin the
// Activity that hosts the Flutter view.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity

interface ActivityPluginBinding {
    val activity: Activity
}

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}
