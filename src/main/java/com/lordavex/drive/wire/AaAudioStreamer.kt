/*
 * Captures other apps' playback audio and hands it to one registered receiver in fixed 20 ms PCM
 * chunks. A daemon worker thread runs only while both a projection token and a sink are held;
 * setProjection, attachSink, detachSink and stopAll start or stop it. The token and sink live in
 * atomic references that the worker reads once at start. The worker keeps reading only while both
 * references still hold those same instances and workerRunning stays set. Each read chunk is
 * checked for signal, and onStart, onPcm and onStop fire around audible stretches.
 */
package com.lordavex.drive.wire

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.math.abs

/**
 * Realtime audio capture for Android Auto (AAP, audio only).
 *
 * - [AudioCaptureService] provides the [MediaProjection] token via [setProjection]
 *   (null when the token is dropped); [stopAll] stops that service.
 * - A [Sink] registered via [attachSink] receives the captured audio.
 *
 * While both are present this loop reads playback audio via
 * [AudioPlaybackCaptureConfiguration] and pushes fixed-size S16LE chunks to the sink.
 *
 * Silence gate: once no sampled value has reached [SILENCE_THRESHOLD] for longer than
 * [SILENCE_STOP_MS], the stream is stopped until audible audio starts again.
 */
object AaAudioStreamer {
    private const val TAG = "Amni.AaAudio"
    /**
     * Compared with the absolute value of a sampled 16-bit value, so the range -95..95 counts as
     * silence.
     */
    private const val SILENCE_THRESHOLD = 96
    /**
     * Counted from the last audible chunk, so up to about 3.2 s of quiet is still forwarded before
     * onStop.
     */
    private const val SILENCE_STOP_MS = 3_200L
    private val _armed = MutableStateFlow(false)
    /** True while a MediaProjection token is held. */
    val armed: StateFlow<Boolean> = _armed
    private val _streaming = MutableStateFlow(false)
    /** True while PCM is actually being sent (audible audio); false during silence gate. */
    val streaming: StateFlow<Boolean> = _streaming
    private val projectionRef = AtomicReference<MediaProjection?>(null)
    private val sinkRef = AtomicReference<Sink?>(null)
    /**
     * Guards against a second worker; set by ensureWorker, and cleared by stopWorker and by the
     * worker's own exit.
     */
    private val workerRunning = AtomicBoolean(false)
    private var workerThread: Thread? = null
    private val workerOwner = AtomicReference<Thread?>(null)

    /**
     * The previous token is stopped only when it is a different instance, so setting the same
     * token twice keeps it alive. A non-null token without a sink only arms; null always stops the
     * worker.
     */
    fun setProjection(proj: MediaProjection?) {
        val old = projectionRef.getAndSet(proj)
        if (old != null && old !== proj) runCatching { old.stop() }
        _armed.value = proj != null
        if (proj != null && sinkRef.get() != null) {
            if (old !== proj) stopWorker()
            ensureWorker()
        } else if (proj == null) {
            stopWorker()
        }
    }

    fun attachSink(sink: Sink) {
        val old = sinkRef.getAndSet(sink)
        if (projectionRef.get() != null) {
            if (old !== sink) stopWorker()
            ensureWorker()
        }
    }

    fun detachSink(sink: Sink) {
        // compareAndSet means a stale detach after another attachSink leaves the newer sink and
        // its worker untouched.
        if (sinkRef.compareAndSet(sink, null)) stopWorker()
    }

    /** Arming asks for capture consent (AudioCaptureGrantActivity); disarming stops capture. */
    fun setArmed(ctx: Context, on: Boolean) {
        if (on) { if (!_armed.value) AudioCaptureGrantActivity.launch(ctx) } else stopAll(ctx)
    }

    fun toggle(ctx: Context) = setArmed(ctx, !_armed.value)

    fun start(ctx: Context) = setArmed(ctx, true)

    fun stop() = stopAll()

    fun stopAll(ctx: Context? = null) {
        stopWorker()
        projectionRef.getAndSet(null)?.let { runCatching { it.stop() } }
        _armed.value = false
        if (ctx != null) {
            runCatching {
                ctx.stopService(Intent(ctx, AudioCaptureService::class.java))
            }
        }
    }

    private fun ensureWorker() {
        // The flag is claimed before the thread exists, so concurrent callers cannot both start
        // one.
        if (!workerRunning.compareAndSet(false, true)) return
        val t = Thread({ runCaptureLoop() }, "aa-pcm-audio").apply {
            isDaemon = true
        }
        workerOwner.set(t)
        workerThread = t
        t.start()
    }

    private fun stopWorker() {
        // The loop sees the cleared flag at its next condition check, after the current read
        // returns.
        workerOwner.set(null)
        workerRunning.set(false)
        workerThread?.interrupt()
        workerThread = null
        _streaming.value = false
    }

    private fun runCaptureLoop() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            workerRunning.set(false)
            return
        }
        val projection = projectionRef.get()
        val sink = sinkRef.get()
        if (projection == null || sink == null) {
            workerRunning.set(false)
            return
        }

        // The rate is clamped, e.g. 8000 becomes 16000 and 96000 becomes 48000. Any channel count
        // other than 1 is treated as stereo.
        val sampleRate = sink.sampleRate.coerceIn(16_000, 48_000)
        val channels = if (sink.channels == 1) 1 else 2
        val channelMask = if (channels == 1)
            AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        val pcmFormat = AudioFormat.ENCODING_PCM_16BIT
        val bytesPerSample = 2
        // 20ms periods.
        val samplesPerChunk = sampleRate / 50
        val chunkBytes = samplesPerChunk * channels * bytesPerSample
        val minRec = AudioRecord.getMinBufferSize(sampleRate, channelMask, pcmFormat)
        // The factor of 8 bytes per frame per channel is four chunks' worth, e.g. 15360 bytes at
        // 48 kHz stereo, unless the platform minimum is larger.
        val recBufBytes = maxOf(minRec, samplesPerChunk * channels * 8)

        var recorder: AudioRecord? = null
        var streaming = false
        var lastAudibleMs = 0L
        try {
            val config = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            val format = AudioFormat.Builder()
                .setEncoding(pcmFormat)
                .setSampleRate(sampleRate)
                .setChannelMask(channelMask)
                .build()
            recorder = AudioRecord.Builder()
                .setAudioFormat(format)
                .setBufferSizeInBytes(recBufBytes)
                .setAudioPlaybackCaptureConfig(config)
                .build()
            val rec = recorder
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "AudioRecord init failed state=${rec.state}")
                return
            }
            rec.startRecording()
            val buf = ByteArray(chunkBytes)
            Log.i(TAG, "AAP audio capture loop active ${sampleRate}Hz ch=$channels chunk=${chunkBytes}B")
            // Replacing the sink or token ends this worker, because they are compared by identity
            // with the values read at start.
            while (workerRunning.get() && workerOwner.get() === Thread.currentThread() &&
                sinkRef.get() === sink && projectionRef.get() === projection) {
                val n = rec.read(buf, 0, buf.size, AudioRecord.READ_BLOCKING)
                // Zero-length reads are retried, while negative error codes end the loop.
                if (n <= 0) {
                    if (n < 0) break
                    continue
                }
                val nowMs = SystemClock.uptimeMillis()
                val audible = hasAudibleSignal(buf, n)
                if (audible) {
                    if (!streaming) {
                        streaming = true
                        _streaming.value = true
                        runCatching { sink.onStart() }
                    }
                    lastAudibleMs = nowMs
                }
                if (streaming) {
                    // The copy is needed because buf is overwritten by the next read while the
                    // sink may still hold the array.
                    val slice = if (n == buf.size) buf.copyOf() else buf.copyOfRange(0, n)
                    val tsUs = SystemClock.elapsedRealtimeNanos() / 1000L
                    runCatching { sink.onPcm(slice, tsUs) }
                    // Sustain a short tail after the last audible chunk, then stop.
                    if (!audible && nowMs - lastAudibleMs > SILENCE_STOP_MS) {
                        streaming = false
                        _streaming.value = false
                        runCatching { sink.onStop() }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "AAP audio capture ended: ${e.message}")
        } finally {
            // Pairs every onStart with exactly one onStop, whether the loop ended by flag, ref
            // change, error or exception.
            if (streaming) runCatching { sink.onStop() }
            _streaming.value = false
            runCatching { recorder?.stop() }
            runCatching { recorder?.release() }
            // Cleared last so that a later ensureWorker can start a fresh thread only after the
            // recorder is released.
            if (workerOwner.compareAndSet(Thread.currentThread(), null)) workerRunning.set(false)
        }
    }

    /** True if any sampled S16LE value reaches [SILENCE_THRESHOLD]. */
    internal fun hasAudibleSignal(pcm16Le: ByteArray, len: Int = pcm16Le.size): Boolean {
        // The condition i + 1 < len keeps both bytes of each sampled value inside the bytes
        // actually read.
        var i = 0
        // Stride 8 bytes (every fourth 16-bit sample).
        while (i + 1 < len) {
            // Low byte masked to unsigned, high byte shifted, e.g. bytes 0x60 0x00 give 96, which
            // is audible. In stereo the 8-byte step samples one channel of every second frame.
            val s = ((pcm16Le[i + 1].toInt() shl 8) or (pcm16Le[i].toInt() and 0xff)).toShort()
            if (abs(s.toInt()) >= SILENCE_THRESHOLD) return true
            i += 8
        }
        return false
    }

    /** Receiver of captured PCM S16LE chunks. */
    data class Sink(
        val sampleRate: Int = 48_000,
        val channels: Int = 2,
        val bits: Int = 16,
        val onStart: () -> Unit,
        val onPcm: (ByteArray, Long) -> Unit,
        val onStop: () -> Unit,
    )
}
