/*
 * Wraps an Android H.264 MediaCodec encoder that is fed through an input Surface. start configures
 * and starts the codec, surface hands callers the Surface to render frames into, drain pulls
 * encoded buffers out and passes each to both callbacks, and stop releases everything. The codec,
 * inputSurface and running fields are shared state: surface, drain and requestKeyFrame do nothing
 * useful until start has returned true. The JPEG helper is a separate path that never touches the
 * codec.
 */
package com.lordavex.drive.link

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean

class H264Encoder(
    private val width: Int = 1920,
    private val height: Int = 720,
    private val fps: Int = 30,
    private val bitrate: Int = 4_000_000,
) {
    private var codec: MediaCodec? = null
    private var inputSurface: Surface? = null
    private val running = AtomicBoolean(false)

    /**
     * Receives each output buffer with one flag that is true for both sync frames and codec config
     * buffers.
     */
    var onAccessUnit: (ByteArray, Boolean) -> Unit = { _, _ -> }
    /** (data, isKeyFrame, isConfig, elapsedRealtimeUs) */
    var onAccessUnitTyped: (ByteArray, Boolean, Boolean, Long) -> Unit = { _, _, _, _ -> }
    var onError: (String) -> Unit = { }

    fun start(): Boolean {
        // Frame rate is clamped to 15..30 and maxMove is capped at 24; for example, fps 60 gives f
        // 30 and maxMove 24, while fps 20 gives 20 for both.
        val f = fps.coerceIn(15, 30)
        val maxMove = minOf(f, 24).toFloat()
        // Each attempt skips more optional keys, for encoders that reject them.
        val configs = listOf(
            emptySet<String>(),
            setOf("prepend-sps-pps-to-idr-frames"),
            setOf("prepend-sps-pps-to-idr-frames", "max-fps-to-encoder", "max-bframes", "latency", "priority"),
            setOf("prepend-sps-pps-to-idr-frames", "max-fps-to-encoder", "max-bframes", "latency", "priority", "profile", "level", "repeat-previous-frame-after"),
        )
        // Holds the most recent failure so onError can report it if every attempt fails.
        var configErr: Exception? = null
        // Tries the four key sets in order and keeps the first one where configure,
        // createInputSurface and start all succeed.
        for (skip in configs) {
            var enc: MediaCodec? = null
            var createdSurface: Surface? = null
            try {
                val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
                    setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
                    setInteger(MediaFormat.KEY_FRAME_RATE, f)
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 3)
                    if ("max-fps-to-encoder" !in skip) setFloat(MediaFormat.KEY_MAX_FPS_TO_ENCODER, maxMove)
                    if ("profile" !in skip) setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline)
                    if ("level" !in skip) setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4)
                    // The value is in microseconds, so the encoder repeats the last frame after
                    // about a third of a second with no new input.
                    if ("repeat-previous-frame-after" !in skip) setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 333_333L)
                    if ("priority" !in skip) setInteger(MediaFormat.KEY_PRIORITY, 0)
                    if (Build.VERSION.SDK_INT >= 30 && "latency" !in skip) setInteger(MediaFormat.KEY_LATENCY, 1)
                    if ("max-bframes" !in skip) setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
                    if ("prepend-sps-pps-to-idr-frames" !in skip) setInteger("prepend-sps-pps-to-idr-frames", 1)
                }
                enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                enc.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                val surface = enc.createInputSurface()
                createdSurface = surface
                if (Build.VERSION.SDK_INT >= 30) {
                    runCatching { surface.setFrameRate(maxMove, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT) }
                }
                enc.start()
                // Fields are assigned only after start succeeds, so a failed attempt leaves them
                // null.
                inputSurface = surface
                codec = enc
                running.set(true)
                return true
            } catch (e: Exception) {
                configErr = e
                // Frees this attempt's partly built codec and surface before the next key set is
                // tried.
                runCatching { enc?.release() }
                runCatching { createdSurface?.release() }
            }
        }
        onError(configErr?.message ?: "encoder start failed")
        return false
    }

    fun surface(): Surface? = inputSurface

    fun requestKeyFrame() {
        val c = codec ?: return
        try {
            c.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
        } catch (_: Exception) {}
    }

    /**
     * Loops until no output arrives within timeoutUs, an exception occurs, or end of stream;
     * format-change notices are skipped without releasing anything.
     */
    fun drain(timeoutUs: Long = 10_000L) {
        val c = codec ?: return
        if (!running.get()) return
        val info = MediaCodec.BufferInfo()
        while (true) {
            val idx = try {
                val i = c.dequeueOutputBuffer(info, timeoutUs)
                if (i == MediaCodec.INFO_TRY_AGAIN_LATER) break
                if (i == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
                if (i < 0) break
                i
            } catch (_: Exception) {
                break
            }
            val buf = c.getOutputBuffer(idx)
            if (buf != null && info.size > 0) {
                val data = ByteArray(info.size)
                // Copies exactly info.size bytes from info.offset before the buffer is handed back
                // to the codec.
                buf.position(info.offset)
                buf.get(data)
                val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                val isKey = (info.flags and MediaCodec.BUFFER_FLAG_SYNC_FRAME) != 0
                // This is the time of draining, not the codec's presentation time stored in info.
                val nowUs = SystemClock.elapsedRealtimeNanos() / 1000
                // config blobs stay keyframes for legacy listeners; video frames use real sync flag
                onAccessUnit(data, isKey || isConfig)
                onAccessUnitTyped(data, isKey, isConfig, nowUs)
            }
            // Every dequeued index is released, including empty ones, so the codec keeps free
            // output buffers.
            c.releaseOutputBuffer(idx, false)
            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
        }
    }

    fun stop() {
        // Cleared first so that later drain calls return early while the codec is being torn down.
        running.set(false)
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        try { inputSurface?.release() } catch (_: Exception) {}
        codec = null
        inputSurface = null
    }

    /**
     * Compresses the bitmap to JPEG at the given quality, whether or not the encoder has been
     * started.
     */
    fun encodeBitmapFallback(bmp: Bitmap, quality: Int = 55): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        return out.toByteArray()
    }
}
