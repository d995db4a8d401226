package com.lordavex.drive.wire

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Post-TLS session loop plus the record framing used for every encrypted send; perf stats from
 * video sends are published to _perfStats.
 */
object AaPostTls {
    private const val PING_INTERVAL_MS = 15_000L

    private const val LIVE_ENCRYPTED_FRAME_SIZE = 16_384

    private const val PING_STALE_MS = 15_000L

    private const val DISCOVERY_RETRY_START_MS = 1_500L

    private const val MAX_RX_REASSEMBLY_BYTES = 256_000

    private const val MEDIA_BACKPRESSURE_BASE_MS = 250L

    private const val AUDIO_BACKPRESSURE_BASE_MS = 350L

    private const val AUDIO_MIN_QUEUED = 8

    private const val AUDIO_QUEUE_MULTIPLIER = 3

    private const val PERF_WINDOW_MS = 1_000L

    private val _perfStats = MutableStateFlow(PerfStats())

    /**
     * Runs until maxDurationMs (default 3,600,000 ms, one hour) passes or io stops being alive;
     * the finally block releases the audio sink, reassembler and engine on every exit path.
     */
    @Throws(IOException::class)
    fun runLiveSession(
        io: AaByteIo,
        ssl: AoaSslSession,
        log: (String) -> Unit,
        maxDurationMs: Long = 3_600_000L,
        createProjection: (VideoSpec) -> AmniProjectionEngine,
    ): Result {
        val streamingStarted = Ref.BooleanRef()
        val videoChannel = Ref.IntRef()
        // A channel of -1 means that channel has not been assigned yet; sendAudioPcm drops data
        // for any channel <= 0.
        videoChannel.element = -1
        val inputChannel = Ref.IntRef()
        inputChannel.element = -1
        val sensorChannel = Ref.IntRef()
        sensorChannel.element = -1
        val audioChannel = Ref.IntRef()
        audioChannel.element = -1
        val systemAudioChannel = Ref.IntRef()
        systemAudioChannel.element = -1
        val micChannel = Ref.IntRef()
        micChannel.element = -1
        val audioSessionId = Ref.IntRef()
        audioSessionId.element = 1
        val micSessionId = Ref.IntRef()
        micSessionId.element = 1
        val audioSpec = Ref.ObjectRef<AudioSpec>()
        audioSpec.element = AudioSpec(48000, 16, 2)
        val channelServices = Ref.ObjectRef<List<Any>>()
        channelServices.element = emptyList()
        val videoFramesSent = Ref.IntRef()
        val discoveryCount = Ref.IntRef()
        val rxFrameCount = Ref.IntRef()
        val logein = StringBuilder()
        val videoSpec = Ref.ObjectRef<VideoSpec>()
        videoSpec.element = VideoSpec()
        val videoConfigs = Ref.ObjectRef<List<Any>>()
        videoConfigs.element = emptyList()
        val audioConfigs = Ref.ObjectRef<List<Any>>()
        audioConfigs.element = emptyList()
        val discoveryResponse = Ref.ObjectRef<Any?>()
        val engine = Ref.ObjectRef<AmniProjectionEngine?>()
        val audioSink = Ref.ObjectRef<AaAudioStreamer.Sink?>()
        val videoStreamStarted = Ref.BooleanRef()
        val focusGranted = Ref.BooleanRef()
        val videoConfigIndex = Ref.IntRef()
        videoConfigIndex.element = -1
        val configAckWaitUntilMs = Ref.LongRef()
        val cachedCodecConfig = AtomicReference<ByteArray?>(null)
        val mediaAckCount = AtomicInteger(0)
        val videoMaxUnacked = AtomicInteger(2)
        val keyFrameWait = AtomicBoolean(false)
        val droppedFrames = AtomicLong(0L)
        val videoCongested = AtomicBoolean(false)
        val lastCongestionMs = AtomicLong(0L)
        val perfBytes = AtomicLong(0L)
        val perfWindowStart = AtomicLong(SystemClock.uptimeMillis())
        val perfFrames = AtomicInteger(0)
        val lastAckAtMs = AtomicLong(0L)
        val audioQueued = AtomicInteger(0)
        val audioMaxUnacked = AtomicInteger(4)
        val audioCongested = AtomicBoolean(false)
        val lastAudioCongestionMs = AtomicLong(0L)
        val micSessionCounter = AtomicInteger(1)
        val lastAudioTxMs = Ref.LongRef()
        val lastRxMs = Ref.LongRef()
        lastRxMs.element = System.currentTimeMillis()
        var lastPingMs = System.currentTimeMillis()
        val txLock = Any()
        val serviceIdentities = listOf("Android Auto" to "Google", "AcmeCar" to "Acme")

        val reassembler = AapRxReassembler(reassemblerCallback(ssl), log)
        val sessionStart = System.currentTimeMillis()
        val rxBuf = ByteArrayOutputStream()

        try {
            // Each wait is bounded at 100 ms, so the discovery, config-timeout and ping checks
            // below run at least that often while idle.
            while (System.currentTimeMillis() - sessionStart < maxDurationMs && io.isAlive()) {
                val data = io.waitDrain(100L)
                val now = System.currentTimeMillis()

                if (data.isNotEmpty()) {
                    rxBuf.write(data)
                    val buf = rxBuf.toByteArray()
                    val consumed = reassembler.process(
                        buf, "aap",
                        reassemblerCallback(
                            videoFramesSent, lastRxMs, inputChannel, sensorChannel, log, logein, discoveryCount,
                            streamingStarted, videoChannel, videoConfigs, videoSpec, discoveryResponse, audioConfigs,
                            channelServices, audioChannel, systemAudioChannel, audioSessionId, audioSpec, micChannel,
                            micSessionId, rxFrameCount, videoMaxUnacked, videoStreamStarted, videoConfigIndex,
                            configAckWaitUntilMs, keyFrameWait, droppedFrames, mediaAckCount, focusGranted,
                            cachedCodecConfig, engine, audioMaxUnacked, audioCongested, lastAudioCongestionMs,
                            audioQueued, serviceIdentities, txLock, LIVE_ENCRYPTED_FRAME_SIZE, ssl, io,
                            createProjection, videoCongested, lastCongestionMs, perfFrames, lastAckAtMs,
                            perfWindowStart, perfBytes, audioSink, micSessionCounter, lastAudioTxMs,
                        ),
                    )
                    // Keep any trailing partial record for the next read.
                    if (consumed > 0) {
                        rxBuf.reset()
                        // Bytes past the consumed count are a partial record and must stay at the
                        // front of the buffer for the next read.
                        if (consumed < buf.size) rxBuf.write(buf, consumed, buf.size - consumed)
                    } else if (buf.size > MAX_RX_REASSEMBLY_BYTES) {
                        rxBuf.reset()
                    }
                    // The timers below run only on reads that return no data.
                    continue
                }

                // Sent once, 1,500 ms into the session, if no discovery has been counted yet.
                if (discoveryCount.element == 0 && now - sessionStart > DISCOVERY_RETRY_START_MS) {
                    sendDiscovery(
                        discoveryCount, serviceIdentities, streamingStarted, logein, txLock, log,
                        LIVE_ENCRYPTED_FRAME_SIZE, ssl, io, "timeout-proactive",
                    )
                }

                // If no config status arrives before the deadline, the stream starts with the
                // already chosen config index.
                if (!videoStreamStarted.element && videoConfigIndex.element >= 0 && now >= configAckWaitUntilMs.element) {
                    log("POST-TLS Video Config STATUS_WAIT timeout — starting idx=${videoConfigIndex.element}")
                    beginVideoStream(
                        videoStreamStarted, videoChannel, videoConfigIndex, configAckWaitUntilMs, txLock, log,
                        LIVE_ENCRYPTED_FRAME_SIZE, ssl, io, engine, createProjection, videoSpec, logein,
                        cachedCodecConfig, videoCongested, lastCongestionMs, videoMaxUnacked, keyFrameWait,
                        mediaAckCount, droppedFrames, perfFrames, lastAckAtMs, perfWindowStart, perfBytes,
                        videoConfigIndex.element,
                    )
                }

                // Keep the link alive when nothing has been received for a while.
                if (streamingStarted.element && now - lastRxMs.element > PING_STALE_MS && now - lastPingMs > PING_INTERVAL_MS) {
                    lastPingMs = now
                    // Ping is type 0x000B on channel 0; masking with 0x7FFF_FFFF keeps the u32
                    // field positive, using the low 31 bits of the clock.
                    txEncrypted(txLock, log, LIVE_ENCRYPTED_FRAME_SIZE, ssl, io, 0, 0x000B, AaPb.u32(1, (now and 0x7FFF_FFFF).toInt()), critical = false, label = "PingKeepalive", quiet = true)
                }
            }
        } finally {
            audioSink.element?.let { AaAudioStreamer.detachSink(it) }
            reassembler.clear()
            // runCatching keeps a failure in stop() from replacing an exception already leaving
            // the loop.
            runCatching { engine.element?.stop() }
        }

        // Falls back to channel 1 when no video channel was assigned.
        val videoCh = if (videoChannel.element > 0) videoChannel.element else 1
        return Result(streamingStarted.element, videoCh, videoFramesSent.element, logein.toString())
    }

    private fun txAapPayload(
        lock: Any,
        log: (String) -> Unit,
        maxPlain: Int,
        ssl: AoaSslSession,
        io: AaByteIo,
        channel: Int,
        message: ByteArray,
        critical: Boolean,
        label: String,
        quiet: Boolean = false,
    ) {
        try {
            // Bit 8 is set on every fragment and bit 4 is added for critical sends; bit 1 marks
            // the first fragment and bit 2 the last, so an unsplit message carries heur or 3.
            val heur = if (critical) (8 or 4) else 8
            val ctl = message.size
            // The lock is held across all fragments so fragments of two messages never interleave
            // on io.
            synchronized(lock) {
                var off = 0
                while (true) {
                    val rem = ctl - off
                    val chunk = if (rem > maxPlain) maxPlain else rem
                    val first = off == 0
                    // An empty message gives one record: chunk is 0, first and last are both true,
                    // and the loop breaks after it.
                    val last = off + chunk == ctl
                    var flags = if (first) heur or 1 else heur
                    if (last) {
                        flags = flags or 2
                    }
                    // The first fragment of a split message also carries the total plain length.
                    val framed = first && !last
                    val slice = if (off == 0 && chunk == ctl) {
                        message
                    } else {
                        message.copyOfRange(off, off + chunk)
                    }
                    // Each fragment is encrypted on its own; the 16-bit length field holds the
                    // encrypted size, not the plain one.
                    val enc = ssl.encryptApp(slice)
                    val hdr = if (framed) 8 else 4
                    val record = ByteArray(hdr + enc.size)
                    record[0] = channel.and(0xFF).toByte()
                    record[1] = flags.and(0xFF).toByte()
                    record[2] = (enc.size ushr 8).and(0xFF).toByte()
                    record[3] = enc.size.and(0xFF).toByte()
                    if (framed) {
                        record[4] = (ctl ushr 24).and(0xFF).toByte()
                        record[5] = (ctl ushr 16).and(0xFF).toByte()
                        record[6] = (ctl ushr 8).and(0xFF).toByte()
                        record[7] = ctl.and(0xFF).toByte()
                    }
                    enc.copyInto(record, hdr)
                    io.write(record)
                    off += chunk
                    if (off >= ctl) {
                        break
                    }
                }
            }
            if (!quiet) {
                log("POST-TLS TX ch=$channel flags=0x${(heur or 3).toString(16)} $label plain=$ctl")
            }
        } catch (e: Exception) {
            // Send failures are logged and swallowed, so callers never see the exception.
            log("POST-TLS TX fail ch=$channel $label ${e.message}")
        }
    }

    private fun txEncrypted(
        lock: Any,
        log: (String) -> Unit,
        maxPlain: Int,
        ssl: AoaSslSession,
        io: AaByteIo,
        channel: Int,
        msgType: Int,
        body: ByteArray,
        critical: Boolean,
        label: String,
        quiet: Boolean = false,
    ) {
        // The message type goes first as two big-endian bytes, e.g. 0x000B becomes 00 0B.
        val msg = ByteArray(2 + body.size)
        msg[0] = msgType.ushr(8).and(0xFF).toByte()
        msg[1] = msgType.and(0xFF).toByte()
        if (body.isNotEmpty()) body.copyInto(msg, 2)
        txAapPayload(lock, log, maxPlain, ssl, io, channel, msg, critical, label, quiet)
    }

    private fun sendMediaData(
        io: AaByteIo,
        cachedCodecConfig: AtomicReference<ByteArray?>,
        videoStreamStarted: Ref.BooleanRef,
        encoderRestartPending: AtomicBoolean,
        mediaSkipCount: AtomicLong,
        consecutiveMediaDrops: AtomicInteger,
        congested: AtomicBoolean,
        consecutiveQueueHits: AtomicInteger,
        lastCongestionRestartMs: AtomicLong,
        engine: Ref.ObjectRef<AmniProjectionEngine?>,
        perfFrames: AtomicInteger,
        perfBytes: AtomicLong,
        perfStartAt: AtomicLong,
        cachedVideoChannel: AtomicLong,
        lock: Any,
        log: (String) -> Unit,
        maxPlain: Int,
        ssl: AoaSslSession,
        channel: Int,
        payload: ByteArray,
        isKeyFrame: Boolean,
        isCodecConfig: Boolean,
        ptsUs: Long,
    ) {
        if (!io.isAlive()) return
        if (isCodecConfig) {
            // A copy is cached so later changes to payload by the caller do not alter the stored
            // config.
            val tainted = payload.copyOf()
            cachedCodecConfig.set(tainted)
            // Codec config is sent even before the stream starts, which is why it returns ahead of
            // the videoStreamStarted check.
            txEncrypted(lock, log, maxPlain, ssl, io, channel, 0x0001, payload, critical = false, label = "CodecConfig")
            return
        }
        if (!videoStreamStarted.element) return

        // After a keyframe request, delta frames are skipped until a keyframe clears the pending
        // flag.
        if (isKeyFrame) {
            encoderRestartPending.set(false)
        } else if (encoderRestartPending.get()) {
            mediaSkipCount.incrementAndGet()
            return
        }

        val nowMs = SystemClock.uptimeMillis()
        // At least 12 queued sends, growing by 4 per consecutive drop: 5 drops gives a threshold
        // of 20.
        val queuedBackpressure = maxOf(consecutiveMediaDrops.get() * 4, 12)

        if (congested.get() && !isKeyFrame && consecutiveQueueHits.get() >= queuedBackpressure) {
            val sinceQueueHit = nowMs - lastCongestionRestartMs.get()
            // Within 250 ms of the last restart mark the frame is dropped, and compareAndSet lets
            // only one caller request a keyframe.
            if (sinceQueueHit <= MEDIA_BACKPRESSURE_BASE_MS) {
                if (encoderRestartPending.compareAndSet(false, true)) {
                    engine.element?.requestKeyFrame()
                }
                mediaSkipCount.incrementAndGet()
                return
            }
            consecutiveQueueHits.set(0)
        }

        val record = ByteArray(10 + payload.size)
        // Two zero bytes take the place of the type that txEncrypted would write, followed by an
        // 8-byte big-endian pts.
        record[0] = 0x00
        record[1] = 0x00
        java.nio.ByteBuffer.wrap(record, 2, 8).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(ptsUs)
        payload.copyInto(record, 10)
        txAapPayload(lock, log, maxPlain, ssl, io, channel, record, critical = false, label = "VideoData", quiet = true)

        val queuedFrames = consecutiveQueueHits.incrementAndGet()
        val frames = perfFrames.incrementAndGet()
        val bytes = perfBytes.addAndGet(payload.size.toLong())
        val elapsedMs = nowMs - perfStartAt.get()
        // compareAndSet against the start value read earlier lets only one caller close each
        // window. Example: 30 frames over 1,200 ms gives 30,000 / 1,200 = 25 fps.
        if (elapsedMs >= PERF_WINDOW_MS && perfStartAt.compareAndSet(nowMs - elapsedMs, nowMs)) {
            val fps = (1_000L * frames / elapsedMs.coerceAtLeast(1L)).toInt()
            val avgBytes = if (frames > 0) (bytes / frames).toInt() else 0
            perfFrames.set(0)
            perfBytes.set(0L)
            _perfStats.value = PerfStats(fps, mediaSkipCount.get(), queuedFrames, avgBytes, cachedVideoChannel.get())
        }
    }

    internal fun sendAudioPcm(
        io: AaByteIo,
        audioFramesEnqueued: AtomicInteger,
        encoderRestartPending: AtomicBoolean,
        consecutiveQueueHits: AtomicInteger,
        lastCongestionRestartMs: AtomicLong,
        lock: Any,
        log: (String) -> Unit,
        maxPlain: Int,
        ssl: AoaSslSession,
        channel: Int,
        payload: ByteArray,
        ptsUs: Long,
    ) {
        if (!io.isAlive() || channel <= 0) return
        // At least 8, else three times the enqueued count: 4 enqueued gives 12.
        val queued = maxOf(audioFramesEnqueued.get() * AUDIO_QUEUE_MULTIPLIER, AUDIO_MIN_QUEUED)
        if (encoderRestartPending.get() && consecutiveQueueHits.get() >= queued) {
            val sinceQueueHit = SystemClock.uptimeMillis() - lastCongestionRestartMs.get()
            // Within 350 ms of the last restart mark the audio frame is dropped; after that the
            // hit count resets and sending resumes.
            if (sinceQueueHit <= AUDIO_BACKPRESSURE_BASE_MS) return
            consecutiveQueueHits.set(0)
        }
        // Same layout as video data: two zero bytes, then an 8-byte big-endian pts, then the PCM.
        val record = ByteArray(10 + payload.size)
        record[0] = 0x00
        record[1] = 0x00
        java.nio.ByteBuffer.wrap(record, 2, 8).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(ptsUs)
        payload.copyInto(record, 10)
        txAapPayload(lock, log, maxPlain, ssl, io, channel, record, critical = false, label = "AudioData", quiet = true)
        consecutiveQueueHits.incrementAndGet()
    }
}
