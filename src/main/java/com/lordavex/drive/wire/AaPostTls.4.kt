package com.lordavex.drive.wire

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object AaPostTls {

    /** Sends the next ServiceDiscoveryRequest from [list]; once the list is
     *  exhausted the last entry is sent again. */
    private fun runLiveSessionSendDiscovery(
        idx: kotlin.jvm.internal.Ref.IntRef,
        list: List<Pair<String, String>>,
        sent: kotlin.jvm.internal.Ref.BooleanRef,
        builder: StringBuilder,
        txLock: Any,
        log: (String) -> Unit,
        maxPayload: Int,
        session: AoaSslSession,
        io: AaByteIo,
        s: String,
    ) {
        // The index is read and then advanced, and it grows without bound, so clamping repeats the
        // last entry. With three entries and an index of 5, entry 2 is sent and the index becomes
        // 6. An empty list gives lastIndex -1, so list[-1] throws.
        val i = idx.element++.coerceAtMost(list.lastIndex)
        val rec = list[i]
        // The flag and the trace are set before sending, so they are already set if the send
        // throws.
        sent.element = true
        builder.append("sd-req-" + s + ";")
        runLiveSessionTxEncrypted(
            txLock = txLock,
            log = log,
            maxPayload = maxPayload,
            session = session,
            io = io,
            outerChannelId = 0,
            msgType = 5,
            body = serviceDiscoveryRequestBody(rec.first, rec.second),
            needsAck = false,
            tag = "ServiceDiscoveryRequest-" + rec.first,
        )
    }

    /** Sends one ChannelOpenRequest for the given channel id and counts it. */
    private fun runLiveSessionOpenChannel(
        builder: StringBuilder,
        openCount: kotlin.jvm.internal.Ref.IntRef,
        txLock: Any,
        log: (String) -> Unit,
        maxPayload: Int,
        session: AoaSslSession,
        io: AaByteIo,
        channelId: Int,
        reason: String,
    ) {
        // Ids of zero or below send nothing, add nothing to the trace and are not counted.
        if (channelId <= 0) return
        builder.append("open-" + reason + "-" + channelId + ";")
        runLiveSessionTxEncrypted(
            txLock = txLock,
            log = log,
            maxPayload = maxPayload,
            session = session,
            io = io,
            outerChannelId = channelId,
            msgType = 7,
            body = channelOpenRequestBody(channelId, 0),
            needsAck = true,
            tag = "ChannelOpenRequest-" + reason + "-" + channelId,
        )
        // This counts only after the send returns, so a send that throws is not counted.
        openCount.element += 1
    }

    /** Creates and attaches the audio sink for [chId] once. With codec type 2
     *  the PCM goes through an AAC encoder, otherwise it is sent as is. */
    private fun runLiveSessionWireAudioSink(
        sinkRef: kotlin.jvm.internal.Ref.ObjectRef<AaAudioStreamer.Sink?>,
        log: (String) -> Unit,
        audioSessionId: AtomicInteger,
        audioUnacked: AtomicInteger,
        txLock: Any,
        maxPayload: Int,
        session: AoaSslSession,
        io: AaByteIo,
        audioMaxUnacked: AtomicInteger,
        audioAckSeen: AtomicBoolean,
        lastAudioAckMs: AtomicLong,
        chId: Int,
        spec: AudioSpec,
        cfgIdx: Int,
        codecType: Int,
    ) {
        // At most one sink per sinkRef. A non-positive channel id leaves sinkRef null, so a later
        // call with a valid id can still arm it.
        if (sinkRef.element != null || chId <= 0) return
        // Holds the AAC encoder while audio focus is held.
        val aacHolder = kotlin.jvm.internal.Ref.ObjectRef<AacAudioEncoder?>()
        // On focus gain, AudioFocusGain goes out on channel 0 before AudioStart on chId. The
        // session id is the counter value before the increment.
        val sink =
            AaAudioStreamer.Sink(
                sampleRate = spec.sampleRate,
                channels = spec.channels,
                bitsPerSample = spec.bits,
                onFocusGain = {
                    val sessionId = audioSessionId.getAndIncrement()
                    // Reset the unacked counter for the new audio stream.
                    audioUnacked.set(0)
                    runLiveSessionTxEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = 0, msgType = 18,
                        body = AaPb.u32(1, 1),
                        needsAck = false, tag = "AudioFocusGain")
                    runLiveSessionTxEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = chId, msgType = 32769,
                        body = AaPb.cat(
                            AaPb.u32(1, sessionId),
                            AaPb.u32(2, cfgIdx),
                        ),
                        needsAck = false, tag = "AudioStart ch=" + chId + " idx=" + cfgIdx)
                    if (codecType == 2) {
                        // A second focus gain with no release in between frees the previous
                        // encoder before replacing it.
                        aacHolder.element?.release()
                        // The encoder rate is clamped to 16000..48000: 8000 becomes 16000 and
                        // 96000 becomes 48000. Any channel count other than 1 becomes 2, so 6
                        // becomes 2.
                        aacHolder.element = AacAudioEncoder(
                            sampleRate = spec.sampleRate.coerceIn(16_000, 48_000),
                            channels = if (spec.channels == 1) 1 else 2,
                            onConfig = { config ->
                                runLiveSessionTxEncrypted(txLock, log, maxPayload, session, io,
                                    outerChannelId = chId, msgType = 1,
                                    body = config,
                                    needsAck = false, tag = "AudioCodecConfig ch=" + chId)
                            },
                            onFrame = { frame, ptsUs ->
                                runLiveSessionSendAudioPcm(
                                    io,
                                    audioMaxUnacked,
                                    audioAckSeen,
                                    audioUnacked,
                                    lastAudioAckMs,
                                    txLock,
                                    log,
                                    maxPayload,
                                    session,
                                    chId,
                                    frame,
                                    ptsUs,
                                )
                            },
                        )
                    }
                },
                onPcm = { pcm, ptsUs ->
                    if (codecType == 2) {
                        // With codec type 2, PCM that arrives before focus gain or after release
                        // finds no encoder and is dropped.
                        aacHolder.element?.pushPcm(pcm, ptsUs)
                    } else {
                        // Other codec types send each PCM buffer directly, under the same unacked
                        // window as AAC frames.
                        runLiveSessionSendAudioPcm(
                            io,
                            audioMaxUnacked,
                            audioAckSeen,
                            audioUnacked,
                            lastAudioAckMs,
                            txLock,
                            log,
                            maxPayload,
                            session,
                            chId,
                            pcm,
                            ptsUs,
                        )
                    }
                },
                onFocusRelease = {
                    aacHolder.element?.release()
                    aacHolder.element = null
                    runLiveSessionTxEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = chId, msgType = 32770,
                        body = ByteArray(0),
                        needsAck = false, tag = "AudioStop ch=" + chId)
                    runLiveSessionTxEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = 0, msgType = 18,
                        body = AaPb.u32(1, 4),
                        needsAck = false, tag = "AudioFocusRelease")
                },
            )
        // The reference is stored before attaching, so the guard above already blocks a second
        // sink if attachSink throws.
        sinkRef.element = sink
        AaAudioStreamer.attachSink(sink)
        log("POST-TLS audio sink armed ch=" + chId + " codec=" + codecType + " " + spec.sampleRate + "Hz/" + spec.bits + "b/" + spec.channels + "ch")
    }

    /** Starts the projection engine once the video channel is known and
     *  routes its encoded frames to the video channel. */
    private fun runLiveSessionStartProjectionIfNeeded(
        engineRef: kotlin.jvm.internal.Ref.ObjectRef<AmniProjectionEngine?>,
        videoCh: kotlin.jvm.internal.Ref.IntRef,
        makeEngine: (VideoSpec) -> AmniProjectionEngine?,
        videoSpec: kotlin.jvm.internal.Ref.ObjectRef<VideoSpec>,
        builder: StringBuilder,
        log: (String) -> Unit,
        codecConfigBytes: AtomicReference<ByteArray?>,
        io: AaByteIo,
        videoStarted: kotlin.jvm.internal.Ref.BooleanRef,
        awaitingKeyFrame: AtomicBoolean,
        videoDrops: AtomicLong,
        maxUnacked: AtomicInteger,
        ackSeen: AtomicBoolean,
        unacked: AtomicInteger,
        lastAckMs: AtomicLong,
        fpsFrameCount: AtomicInteger,
        fpsBytesTotal: AtomicLong,
        fpsWindowStartMs: AtomicLong,
        touchCounter: AtomicLong,
        txLock: Any,
        maxPayload: Int,
        session: AoaSslSession,
    ) {
        // Nothing happens until a positive video channel id is known. If makeEngine returns null,
        // engineRef stays null and a later call tries again.
        if (engineRef.element != null || videoCh.element <= 0) return
        val e = makeEngine(videoSpec.element) ?: return
        // The sink reads videoCh.element on every frame, so frames follow the current channel id,
        // not the one seen at start.
        e.setFrameSinkTyped { data, isConfig, isKey, _ptsUs ->
            runLiveSessionSendMediaData(io, codecConfigBytes, videoStarted, awaitingKeyFrame, videoDrops, maxUnacked, ackSeen, unacked, lastAckMs, engineRef, fpsFrameCount, fpsBytesTotal, fpsWindowStartMs, touchCounter, txLock, log, maxPayload, session, videoCh.element, data, isConfig, isKey, _ptsUs)
        }
        // engineRef is set only after a successful start. After a failed start it stays null, so
        // the next call builds a new engine.
        if (e.start()) {
            engineRef.element = e
            builder.append("proj-ok;")
            log("POST-TLS projection started " + videoSpec.element.width + "x" + videoSpec.element.height + " ch=" + videoCh.element)
            // Resend the stored codec config so the head unit has the
            // parameter sets for the frames that follow.
            codecConfigBytes.get()?.let { sps ->
                runLiveSessionTxEncrypted(
                    txLock = txLock, log = log, maxPayload = maxPayload,
                    session = session, io = io, outerChannelId = videoCh.element,
                    msgType = 1, body = sps, needsAck = false,
                    tag = "CodecConfig-resend")
            }
            // Ask for a key frame so decoding can start right away.
            e.requestKeyFrame()
        } else {
            // The video stream stays marked as started after this failure, so a later
            // runLiveSessionBeginVideoStream call returns early and does not retry.
            log("POST-TLS projection engine failed to start")
        }
    }

    /** Starts the video stream once: sends VideoStart and VideoFocusRequest on
     *  the video channel, then starts projection if needed. */
    private fun runLiveSessionBeginVideoStream(
        started: kotlin.jvm.internal.Ref.BooleanRef,
        videoCh: kotlin.jvm.internal.Ref.IntRef,
        frameSeq: kotlin.jvm.internal.Ref.IntRef,
        lastFrameMs: kotlin.jvm.internal.Ref.LongRef,
        txLock: Any,
        log: (String) -> Unit,
        maxPayload: Int,
        session: AoaSslSession,
        io: AaByteIo,
        engineRef: kotlin.jvm.internal.Ref.ObjectRef<AmniProjectionEngine?>,
        makeEngine: (VideoSpec) -> AmniProjectionEngine?,
        videoSpec: kotlin.jvm.internal.Ref.ObjectRef<VideoSpec>,
        builder: StringBuilder,
        codecConfigBytes: AtomicReference<ByteArray?>,
        awaitingKeyFrame: AtomicBoolean,
        videoDrops: AtomicLong,
        maxUnacked: AtomicInteger,
        ackSeen: AtomicBoolean,
        unacked: AtomicInteger,
        lastAckMs: AtomicLong,
        fpsFrameCount: AtomicInteger,
        fpsBytesTotal: AtomicLong,
        fpsWindowStartMs: AtomicLong,
        touchCounter: AtomicLong,
        channelIndex: Int,
    ) {
        // Only the first call with a positive channel id sends anything. Later calls return at
        // once.
        if (started.element || videoCh.element <= 0) return
        // The flag is set before any send, so a send that throws still leaves the stream marked as
        // started.
        started.element = true
        // -1 marks that no frame has been sent yet, and 0L that there is no previous frame time.
        frameSeq.element = -1
        lastFrameMs.element = 0L
        // VideoStart: f1 = 0, f2 = the configuration index.
        runLiveSessionTxEncrypted(
            txLock = txLock, log = log, maxPayload = maxPayload,
            session = session, io = io, outerChannelId = videoCh.element,
            msgType = 32769, body = AaPb.cat(AaPb.u32(1, 0), AaPb.u32(2, channelIndex)),
            needsAck = false, tag = "VideoStart idx=" + channelIndex)
        // VideoFocusRequest goes out after VideoStart with f2 = 1 and f3 = 0.
        runLiveSessionTxEncrypted(
            txLock = txLock, log = log, maxPayload = maxPayload,
            session = session, io = io, outerChannelId = videoCh.element,
            msgType = 32775,
            body = AaPb.cat(
                AaPb.u32(2, 1),
                AaPb.u32(3, 0),
            ),
            needsAck = false, tag = "VideoFocusRequest")
        // The started flag is passed on as videoStarted, so the frame sink shares the same state.
        runLiveSessionStartProjectionIfNeeded(
            engineRef = engineRef,
            videoCh = videoCh,
            makeEngine = makeEngine,
            videoSpec = videoSpec,
            builder = builder,
            log = log,
            codecConfigBytes = codecConfigBytes,
            io = io,
            videoStarted = started,
            awaitingKeyFrame = awaitingKeyFrame,
            videoDrops = videoDrops,
            maxUnacked = maxUnacked,
            ackSeen = ackSeen,
            unacked = unacked,
            lastAckMs = lastAckMs,
            fpsFrameCount = fpsFrameCount,
            fpsBytesTotal = fpsBytesTotal,
            fpsWindowStartMs = fpsWindowStartMs,
            touchCounter = touchCounter,
            txLock = txLock,
            maxPayload = maxPayload,
            session = session,
        )
    }
}
