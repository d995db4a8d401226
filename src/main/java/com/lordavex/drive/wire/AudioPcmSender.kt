/*
 * Wraps one audio channel's send path as a function of PCM bytes and a microsecond timestamp. Each
 * call is forwarded to AaPostTls.sendAudioPcm, with the channel, IO, TLS session, lock, log and
 * payload cap fixed at construction.
 */
package com.lordavex.drive.wire

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Adapter: sends one audio buffer on the audio channel, using the shared
 * unacked-audio counters for flow control.
 */
private class AudioPcmSender(
    private val chId: Int,
    private val io: AaByteIo,
    private val audioMaxUnacked: AtomicInteger,
    private val audioAckSeen: AtomicBoolean,
    private val audioUnacked: AtomicInteger,
    private val lastAudioAckMs: AtomicLong,
    private val txLock: Any,
    private val log: (String) -> Unit,
    private val maxPayload: Int,
    private val ssl: AoaSslSession,
) : (ByteArray, Long) -> Unit {
    /**
     * Each call sends one buffer, and timestampMicros is passed through unchanged as ptsUs.
     */
    override fun invoke(pcm: ByteArray, timestampMicros: Long) {
        // The four atomics are the instances the constructor received, so counter updates made
        // during the send are visible to every other holder of them.
        AaPostTls.sendAudioPcm(
            io = io,
            audioFramesEnqueued = audioMaxUnacked,
            encoderRestartPending = audioAckSeen,
            consecutiveQueueHits = audioUnacked,
            lastCongestionRestartMs = lastAudioAckMs,
            lock = txLock,
            log = log,
            maxPlain = maxPayload,
            ssl = ssl,
            channel = chId,
            payload = pcm,
            ptsUs = timestampMicros,
        )
    }
}
