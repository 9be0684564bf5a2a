// Stand-in for MediaPipe's com.google.mediapipe.tasks.core BaseOptions, Delegate and the
// OutputHandler listener types (MediaPipe is not served here).
package com.google.mediapipe.tasks.core

enum class Delegate { CPU, GPU }

class BaseOptions private constructor(val modelAssetPath: String?, val delegate: Delegate) {
    class Builder internal constructor() {
        private var modelAssetPath: String? = null
        private var delegate = Delegate.CPU

        fun setModelAssetPath(path: String): Builder = apply { modelAssetPath = path }

        fun setDelegate(delegate: Delegate): Builder = apply { this.delegate = delegate }

        /**
         * This build succeeds even with no model path set; MediaPipe's build throws unless exactly
         * one model source is given.
         */
        fun build(): BaseOptions = BaseOptions(modelAssetPath, delegate)
    }

    companion object {
        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class OutputHandler private constructor() {
    fun interface ResultListener<OutputT, InputT> {
        fun run(result: OutputT, input: InputT)
    }
}

fun interface ErrorListener {
    fun onError(e: RuntimeException)
}
