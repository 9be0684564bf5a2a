/*
 * All state lives in fields guarded by one lock: one MediaCodec encoder, one MediaMuxer and a
 * deque of finished files. processFrame throttles incoming frames and rolls to a new segment once
 * the current one is old enough. It creates the encoder lazily, sized from the frame that opens
 * the segment, converts each frame to NV12 and drains encoded output into the muxer. finishSegment
 * sends end of stream, drains, and keeps the file only if samples were written, trimming the deque
 * to the newest segments. An encoding error drops only the current segment, and the next frame
 * starts a fresh one.
 */
package me.didit.sdk.core.ml

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import me.didit.sdk.core.utils.SdkLogger
import java.io.File

/**
 * Records the camera frames it is handed into short H.264/MP4 segments (MediaCodec + MediaMuxer),
 * keeping the latest few. The capture screens start it once the camera streams and [stop] it at
 * capture time; the segment files go with the upload as the capture's video evidence.
 */
internal class VideoSegmentRecorder(private val context: Context) {

    /**
     * Guards every field below. Each public method holds it for its whole body, and the private
     * helpers are only called with it held.
     */
    private val lock = Any()
    private var isRecording = false

    private var encoder: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    /**
     * Set when the muxer gets the encoder's output format; -1 means there is no track yet.
     */
    private var trackIndex = -1
    /**
     * The muxer is started on the first INFO_OUTPUT_FORMAT_CHANGED. Output that arrives before
     * that is not written by drain.
     */
    private var muxerStarted = false
    /**
     * Counts samples written to the current segment. A segment with none is deleted instead of
     * kept.
     */
    private var samplesWritten = 0
    private var currentFile: File? = null
    /**
     * The System.nanoTime of the frame that opened the segment. Presentation times are
     * microseconds since this.
     */
    private var segmentStartNs = 0L
    private var lastFrameNs = 0L
    private var frameWidth = 0
    private var frameHeight = 0
    private var segmentCounter = 0
    /**
     * Finished segment files, oldest first, holding at most MAX_SEGMENTS.
     */
    private val segments = ArrayDeque<File>()
    private val bufferInfo = MediaCodec.BufferInfo()

    /**
     * Recomputed on each access, creating the cache subdirectory if it is missing.
     */
    private val outputDir: File
        get() = File(context.cacheDir, OUTPUT_DIR).apply { mkdirs() }

    /** Starts recording; frames handed to [processFrame] from now on are encoded. */
    fun start() {
        synchronized(lock) {
            // A second start while already recording does nothing.
            if (isRecording) return
            isRecording = true
            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[VideoSegmentRecorder] Recording started")
            }
        }
    }

    /** Encodes one frame (at most [MAX_FPS] per second); a new segment starts every [SEGMENT_DURATION_MS]. */
    fun processFrame(bitmap: Bitmap) {
        synchronized(lock) {
            if (!isRecording) return
            val now = System.nanoTime()
            // While an encoder is open, frames arriving within FRAME_INTERVAL_NS (100 ms) of the
            // last encoded one are dropped. The frame that opens a segment is never dropped here.
            if (encoder != null && now - lastFrameNs < FRAME_INTERVAL_NS) return
            try {
                // With SEGMENT_DURATION_MS at 3000, a frame arriving 3 s or more after the segment
                // started closes it, and that same frame opens the next segment.
                if (encoder != null && now - segmentStartNs >= SEGMENT_DURATION_MS * 1_000_000L) {
                    finishSegment()
                }
                if (encoder == null) {
                    startSegment(bitmap, now)
                }
                // Dividing nanoseconds by 1000 gives microseconds; for example, a frame 250 ms
                // into the segment gets 250000.
                encodeFrame(bitmap, (now - segmentStartNs) / 1_000L)
                // Updated only after a successful encode.
                lastFrameNs = now
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to encode frame: ${e.message}")
                }
                // Deletes the failed segment's file. isRecording stays true, so the next frame
                // starts a new segment, and segments already finished are kept.
                releaseEncoder(deleteFile = true)
            }
        }
    }

    /** Stops recording and returns the finished segment files, oldest first. */
    fun stop(): List<File> {
        synchronized(lock) {
            // Cleared first, so frames handed in after the lock is released are ignored.
            isRecording = false
            try {
                // With no encoder open this does nothing, and only the segments already finished
                // are returned.
                finishSegment()
            } catch (e: Exception) {
                if (SdkLogger.isEnabled()) {
                    Log.e("DiditSDK", "[VideoSegmentRecorder] Failed to finish segment: ${e.message}")
                }
                releaseEncoder(deleteFile = true)
            }
            // Missing or empty files are left out. The deque is then cleared, so cleanup will no
            // longer delete the returned files.
            val result = segments.filter { it.exists() && it.length() > 0 }
            segments.clear()
            if (SdkLogger.isEnabled()) {
                Log.d("DiditSDK", "[VideoSegmentRecorder] Recording stopped with ${result.size} segment(s)")
            }
            return result
        }
    }

    /** Stops recording and deletes every segment. */
    fun cleanup() {
        synchronized(lock) {
            isRecording = false
            releaseEncoder(deleteFile = true)
            segments.forEach { it.delete() }
            segments.clear()
        }
    }

    private fun startSegment(bitmap: Bitmap, now: Long) {
        // Scales down so neither side exceeds MAX_WIDTH, and never scales up. A 1280x720 frame
        // gets min(1, 0.25, 0.444) = 0.25 and becomes 320x180.
        val scale = minOf(1f, MAX_WIDTH.toFloat() / bitmap.width, MAX_WIDTH.toFloat() / bitmap.height)
        // Clearing the low bit rounds down to an even size, as 4:2:0 chroma needs, with a floor of
        // 2. For example, 241 becomes 240.
        frameWidth = maxOf(2, (bitmap.width * scale).toInt() and 1.inv())
        frameHeight = maxOf(2, (bitmap.height * scale).toInt() and 1.inv())

        val format = MediaFormat.createVideoFormat(MIME_TYPE, frameWidth, frameHeight).apply {
            // Matches the NV12 layout that toNv12 produces.
            setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
            setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
            setInteger(MediaFormat.KEY_FRAME_RATE, MAX_FPS)
            // Requests a key frame every second.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        // The counter keeps names distinct even when two segments start in the same millisecond.
        val file = File(outputDir, "segment_${System.currentTimeMillis()}_${segmentCounter++}.mp4")
        val codec = MediaCodec.createEncoderByType(MIME_TYPE)
        // If configure, start or the muxer constructor fails, the codec is released and the file
        // deleted before rethrowing. The encoder fields then stay null.
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            muxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        } catch (e: Exception) {
            codec.release()
            file.delete()
            throw e
        }
        // Resets the per-segment state; segmentStartNs becomes the time of the frame that opened
        // this segment.
        encoder = codec
        currentFile = file
        trackIndex = -1
        muxerStarted = false
        samplesWritten = 0
        segmentStartNs = now
    }

    private fun encodeFrame(bitmap: Bitmap, presentationTimeUs: Long) {
        val codec = encoder ?: return
        // A frame whose size differs from the segment's encoder size is scaled to it, which also
        // covers a source that changes size mid-segment.
        val frame = if (bitmap.width != frameWidth || bitmap.height != frameHeight) {
            Bitmap.createScaledBitmap(bitmap, frameWidth, frameHeight, true)
        } else {
            bitmap
        }
        val yuv = toNv12(frame)
        val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
        // If no input buffer frees up within CODEC_TIMEOUT_US (10 ms), this frame is skipped, but
        // output is still drained.
        if (inputIndex >= 0) {
            val input = codec.getInputBuffer(inputIndex) ?: return
            input.clear()
            // Copies no more than the buffer holds. A 320x180 NV12 frame is 320*180*3/2 = 86400
            // bytes.
            val size = minOf(yuv.size, input.remaining())
            input.put(yuv, 0, size)
            codec.queueInputBuffer(inputIndex, 0, size, presentationTimeUs, 0)
        }
        drain(endOfStream = false)
    }

    /**
     * Moves encoded output into the muxer. Without end of stream it returns as soon as nothing is
     * ready. With end of stream it keeps polling until the end-of-stream buffer arrives, giving up
     * after MAX_DRAIN_ATTEMPTS empty polls (about 200 ms at 10 ms each).
     */
    private fun drain(endOfStream: Boolean) {
        val codec = encoder ?: return
        var attempts = 0
        while (true) {
            val index = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)
            when {
                index == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    if (!endOfStream || ++attempts > MAX_DRAIN_ATTEMPTS) return
                }
                // The first format change adds the track and starts the muxer; a later one is
                // ignored.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val activeMuxer = muxer ?: return
                    if (!muxerStarted) {
                        trackIndex = activeMuxer.addTrack(codec.outputFormat)
                        activeMuxer.start()
                        muxerStarted = true
                    }
                }
                index >= 0 -> {
                    val output = codec.getOutputBuffer(index)
                    // Codec config buffers are skipped, as is any output that arrives before the
                    // muxer started.
                    val isConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                    if (output != null && bufferInfo.size > 0 && !isConfig && muxerStarted) {
                        output.position(bufferInfo.offset)
                        output.limit(bufferInfo.offset + bufferInfo.size)
                        muxer?.writeSampleData(trackIndex, output, bufferInfo)
                        samplesWritten++
                    }
                    // Every dequeued buffer is released, whether written or not, so the encoder
                    // can reuse it.
                    codec.releaseOutputBuffer(index, false)
                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    /**
     * Ends the current segment, if any, and keeps its file only when samples were written.
     */
    private fun finishSegment() {
        val codec = encoder ?: return
        val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
        if (inputIndex >= 0) {
            // Queues an empty buffer flagged end of stream, timed from the segment start like the
            // frames.
            codec.queueInputBuffer(inputIndex, 0, 0, (System.nanoTime() - segmentStartNs) / 1_000L,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }
        drain(endOfStream = true)
        val file = currentFile
        // Read before releaseEncoder, because releaseEncoder resets muxerStarted.
        val hasSamples = muxerStarted && samplesWritten > 0
        releaseEncoder(deleteFile = !hasSamples)
        if (hasSamples && file != null) {
            segments.addLast(file)
            // With MAX_SEGMENTS at 2, adding a third segment deletes the oldest file, so at most
            // two segments of up to 3 s each are kept.
            while (segments.size > MAX_SEGMENTS) {
                segments.removeFirst().delete()
            }
        }
    }

    /**
     * Each teardown step has its own try, so one failure does not skip the rest. It then clears
     * the per-segment fields. Finished files in segments are not touched.
     */
    private fun releaseEncoder(deleteFile: Boolean) {
        try {
            encoder?.stop()
        } catch (_: Exception) {
        }
        try {
            encoder?.release()
        } catch (_: Exception) {
        }
        try {
            // The muxer is stopped only if it was started.
            if (muxerStarted) muxer?.stop()
        } catch (_: Exception) {
        }
        try {
            muxer?.release()
        } catch (_: Exception) {
        }
        if (deleteFile) currentFile?.delete()
        encoder = null
        muxer = null
        muxerStarted = false
        trackIndex = -1
        currentFile = null
    }

    /** ARGB pixels to YUV 4:2:0 semi-planar (NV12: Y plane, then interleaved U/V). */
    private fun toNv12(bitmap: Bitmap): ByteArray {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val frameSize = width * height
        // NV12 takes width*height luma bytes plus half that again for chroma. For example, 4x2
        // pixels give 8 + 4 = 12 bytes.
        val yuv = ByteArray(frameSize * 3 / 2)
        var uvIndex = frameSize
        for (j in 0 until height) {
            for (i in 0 until width) {
                val argb = pixels[j * width + i]
                val r = (argb shr 16) and 0xff
                val g = (argb shr 8) and 0xff
                val b = argb and 0xff
                // Integer BT.601 limited-range luma. A white pixel (255,255,255) gives ((220*255 +
                // 128) shr 8) + 16 = 235.
                val y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                yuv[j * width + i] = y.coerceIn(0, 255).toByte()
                // Chroma is taken once per 2x2 block, from its top-left pixel, and written as U
                // then V interleaved.
                if (j % 2 == 0 && i % 2 == 0 && uvIndex + 1 < yuv.size) {
                    val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                    val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                    yuv[uvIndex++] = u.coerceIn(0, 255).toByte()
                    yuv[uvIndex++] = v.coerceIn(0, 255).toByte()
                }
            }
        }
        return yuv
    }

    private companion object {
        const val OUTPUT_DIR = "didit_video_segments"
        const val MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC
        const val MAX_WIDTH = 320
        const val MAX_FPS = 10
        /**
         * 1,000,000,000 / 10 = 100,000,000 ns, so 100 ms between encoded frames.
         */
        const val FRAME_INTERVAL_NS = 1_000_000_000L / MAX_FPS
        const val SEGMENT_DURATION_MS = 3_000L
        const val MAX_SEGMENTS = 2
        const val BIT_RATE = 500_000
        const val CODEC_TIMEOUT_US = 10_000L
        const val MAX_DRAIN_ATTEMPTS = 20
    }
}
