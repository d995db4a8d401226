package com.lordavex.drive.wire

import android.os.SystemClock
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow

object AaPostTls {

    // Latest car sensor values decoded from the sensor channel.
    private val _carSensors = MutableStateFlow(CarSensorState())

    // Routes one decrypted message received on a channel to its handler and sends any reply.
    internal fun handleMsg(
        rxCount: Ref.IntRef,
        lastRxWall: Ref.LongRef,
        inputCh: Ref.IntRef,
        sensorCh: Ref.IntRef,
        log: (String) -> Unit,
        trace: StringBuilder,
        sdSent: Ref.IntRef,
        sdAnswered: Ref.BooleanRef,
        videoCh: Ref.IntRef,
        videoConfigList: Ref.ObjectRef<List<VideoSpec>>,
        videoSpecNh: Ref.ObjectRef<VideoSpec>,
        touchSpecNh: Ref.ObjectRef<TouchSpec?>,
        inputKeyCodes: Ref.ObjectRef<List<Int>>,
        sensorTypes: Ref.ObjectRef<List<Int>>,
        btCh: Ref.IntRef,
        mediaAudioCh: Ref.IntRef,
        mediaAudioCodec: Ref.IntRef,
        mediaAudioSpec: Ref.ObjectRef<AudioSpec>,
        speechCh: Ref.IntRef,
        speechAudioCodec: Ref.IntRef,
        channelOpened: Ref.IntRef,
        videoMaxUnacked: AtomicInteger,
        videoStreaming: Ref.BooleanRef,
        chosenVideoIdx: Ref.IntRef,
        configDeadlineMs: Ref.LongRef,
        vidAcked: AtomicBoolean,
        vidLastAckMs: AtomicLong,
        vidUnacked: AtomicInteger,
        vidHasFocus: Ref.BooleanRef,
        codecConfigBytes: AtomicReference<ByteArray?>,
        encoderNh: Ref.ObjectRef<AmniProjectionEngine?>,
        audioMaxUnacked: AtomicInteger,
        audAcked: AtomicBoolean,
        audLastAckMs: AtomicLong,
        audUnacked: AtomicInteger,
        pairs: List<Pair<String, String>>,
        os: Any,
        seq: Int,
        session: AoaSslSession,
        io: AaByteIo,
        encoderFactory: (VideoSpec) -> AmniProjectionEngine?,
        videoBpFrozen: AtomicBoolean,
        videoTimerNh: AtomicLong,
        videoLiveInFlight: AtomicInteger,
        videoSendStartNh: AtomicLong,
        videoLastSentNh: AtomicLong,
        touchSeqNh: AtomicLong,
        audioSinkNh: Ref.ObjectRef<AaAudioStreamer.Sink?>,
        audioFramesNh: AtomicInteger,
        touchDownAtMs: Ref.LongRef,
        ch: Int,
        type: Int,
        body: ByteArray,
        tag: String,
    ) {
        // The counters update for every message, including quiet ones, so the last-receive time
        // also covers pings and acks.
        rxCount.element++
        lastRxWall.element = System.currentTimeMillis()

        // Don't spam logs on per-frame messages (ping, media ACK, touch input, sensor events).
        val quiet = type == 0x0B || type == 0x0C || type == 0x8004 ||
            (ch == inputCh.element && type == 0x8001) ||
            (ch == sensorCh.element && type == 0x8003)
        // Input and sensor types are also checked by channel, because ids 0x8001 and 0x8003 mean
        // other things on other channels.
        if (!quiet) {
            log("POST-TLS RX $tag ch=$ch msg=0x${type.toString(16)} body=${body.size} hex=${AaAapVersion.hexHead(body, 20)}")
        }

        if (ch == 0) {
            when (type) {
                0x0F -> {
                    // ByeByeRequest — acknowledge with ByeByeResponse.
                    trace.append("byebye;")
                    txEncrypted(os, log, seq, session, io, 0, 0x10, ByteArray(0), false, "ByeByeResponse")
                }
                0x12 -> {
                    // AudioFocusRequest → AudioFocusNotification with state 1.
                    txEncrypted(os, log, seq, session, io, 0, 0x13, AaPb.u32(1, 1), false, "AudioFocusNotification")
                }
                0x04 -> {
                    val status = parseStatus(body); AaCertStore.noteAuthRefusal(status)
                    trace.append("auth-st${status};")
                    log("POST-TLS AuthComplete status=$status")
                    // Service discovery goes out after auth completes, unless it was already sent.
                    if (sdSent.element == 0) {
                        sendDiscovery(sdSent, pairs, sdAnswered, trace, os, log, seq, session, io, "after-auth")
                    }
                }
                0x06 -> {
                    trace.append("sd-rsp;")
                    // This is marked as answered even if no channels parse out of the body.
                    sdAnswered.element = true
                    val channels = parseChannels(body)
                    log("POST-TLS ServiceDiscoveryResponse channels=${channels.size} ${channels.joinToString { "${it.id}:${it.kind}" }}")
                    // A plain "av" channel is the fallback when no channel reports itself as a
                    // video sink.
                    val vid = channels.firstOrNull { it.isVideoSink() } ?: channels.firstOrNull { it.kind == "av" }
                    val inp = channels.firstOrNull { it.kind == "input" }
                    val sen = channels.firstOrNull { it.kind == "sensor" }
                    val bt = channels.firstOrNull { it.kind == "bt" }
                    // Media audio: prefer an audio sink of type 3 with codec 1, then looser matches
                    // that stay off the video channel.
                    val aud = channels.firstOrNull { it.isAudioSink() && it.audioType == 3 && it.codecType == 1 }
                        ?: channels.firstOrNull { it.isAudioSink() && it.audioType == 3 }
                        ?: channels.firstOrNull { it.isAudioSink() && it.codecType == 1 && it.id != vid?.id }
                        ?: channels.firstOrNull { it.isAudioSink() && (vid == null || it.id != vid.id) }
                    // Second audio sink: type 1, distinct from the media sink.
                    val sys = channels.firstOrNull { it.isAudioSink() && it.audioType == 1 && (aud == null || it.id != aud.id) }
                    if (vid != null) {
                        videoCh.element = vid.id; videoConfigList.element = vid.videoSpecs
                        vid.videoSpec?.let { videoSpecNh.element = it }
                        log("POST-TLS picked videoCh=${videoCh.element} configs=${videoConfigList.element.size} primary=${videoSpecNh.element.width}x${videoSpecNh.element.height} margins=${videoSpecNh.element.widthMargin}x${videoSpecNh.element.heightMargin} dpi=${videoSpecNh.element.dpi}")
                        openChannel(trace, channelOpened, os, log, seq, session, io, videoCh.element, "av")
                    } else {
                        // With no video channel found, channel 1 is opened as "av" anyway.
                        videoCh.element = 1
                        openChannel(trace, channelOpened, os, log, seq, session, io, videoCh.element, "av")
                    }
                    if (inp != null) {
                        inputCh.element = inp.id; touchSpecNh.element = inp.touchSpec; inputKeyCodes.element = inp.keys
                        log("POST-TLS inputCh=${inputCh.element} touch=${touchSpecNh.element?.width}x${touchSpecNh.element?.height} keys=${inp.keys}")
                        openChannel(trace, channelOpened, os, log, seq, session, io, inputCh.element, "input")
                    }
                    if (sen != null) {
                        sensorCh.element = sen.id; sensorTypes.element = sen.sensorTypes
                        log("POST-TLS sensorCh=${sensorCh.element} types=${sensorTypes.element}")
                        openChannel(trace, channelOpened, os, log, seq, session, io, sensorCh.element, "sensor")
                    }
                    if (bt != null) {
                        btCh.element = bt.id
                        log("POST-TLS btCh=${btCh.element} addr=${bt.btAddress} methods=${bt.btPairingMethods}")
                        openChannel(trace, channelOpened, os, log, seq, session, io, btCh.element, "bt")
                    }
                    if (aud != null) {
                        mediaAudioCh.element = aud.id
                        // Every codec other than 2 is treated as codec 1.
                        mediaAudioCodec.element = if (aud.codecType == 2) 2 else 1
                        // When the sink advertises no spec, 48000 Hz, 16-bit stereo is assumed.
                        mediaAudioSpec.element = aud.audioSpec ?: AudioSpec(48000, 16, 2)
                        log("POST-TLS mediaAudioCh=${mediaAudioCh.element} codec=${mediaAudioCodec.element} spec=${mediaAudioSpec.element.sampleRate}Hz/${mediaAudioSpec.element.bits}b/${mediaAudioSpec.element.channels}ch")
                        openChannel(trace, channelOpened, os, log, seq, session, io, mediaAudioCh.element, "audio-media")
                    }
                    if (sys != null) {
                        speechCh.element = sys.id
                        speechAudioCodec.element = if (sys.codecType == 2) 2 else 1
                        log("POST-TLS speechAudioCh=${speechCh.element} codec=${speechAudioCodec.element}")
                        openChannel(trace, channelOpened, os, log, seq, session, io, speechCh.element, "audio-speech")
                    }
                }
                // The ping body is echoed unchanged as the response payload.
                0x0B -> txEncrypted(os, log, seq, session, io, 0, 0x0C, body, false, "PingResponse", true)
                0x0C -> { /* PingResponse ack */ }
                0x0D -> {
                    // NavFocusRequest — reply with NavFocusNotification type 2.
                    txEncrypted(os, log, seq, session, io, 0, 0x0E, AaPb.u32(1, 2), false, "NavFocusNotification")
                }
                0xFF -> {
                    trace.append("ff;")
                    log("POST-TLS HU 0xff UnexpectedMessage (opened=${channelOpened.element} sdSent=${sdSent.element})")
                    // No channel opened yet: retry service discovery with a couple of variants.
                    if (channelOpened.element == 0 && sdSent.element < 3) {
                        // retryN takes the count before the increment. A count of 1 sends the
                        // control-style request, and 0 or 2 send the empty one. The guard stops
                        // retries once sdSent reaches 3.
                        val retryN = sdSent.element++
                        if (retryN == 1) {
                            trace.append("sd-retry-ctl;")
                            txEncrypted(os, log, seq, session, io, 0, 0x05, serviceDiscoveryRequestBody("Android Auto", "Google"), true, "ServiceDiscoveryRequest-ctl")
                        } else {
                            // Empty request: just the message id.
                            trace.append("sd-retry-empty;")
                            txEncrypted(os, log, seq, session, io, 0, 0x05, ByteArray(0), false, "ServiceDiscoveryRequest-min")
                        }
                    }
                }
                else -> trace.append("ctl-0x${type.toString(16)};")
            }
            // Control-channel messages stop here and never reach the per-channel dispatch below.
            return
        }
        when (type) {
            0x08 -> {
                val status = parseStatus(body)
                trace.append("ch${ch}-open-st${status};")
                log("POST-TLS ChannelOpenResponse ch=$ch status=$status")
                if (status == 0) {
                    if (ch == videoCh.element)       txEncrypted(os, log, seq, session, io, videoCh.element, 0x8000, AaPb.u32(1,3), false, "VideoSetup")
                    else if (ch == inputCh.element) txEncrypted(os, log, seq, session, io, inputCh.element, 0x8002, keyBindingRequestBody(inputKeyCodes.element), false, "KeyBindingRequest keys=${inputKeyCodes.element.size}")
                    else if (ch == sensorCh.element) {
                        // Register sensor types: the advertised ones from a preferred set, else the
                        // first four advertised; with none advertised, a default set.
                        val preferred = listOf(1, 13, 10, 7, 3, 8)
                        // Example: advertised [13, 2, 7] registers [13, 7]. Advertised [2, 4, 5,
                        // 6, 9] has no preferred type and registers [2, 4, 5, 6].
                        val toReg = if (sensorTypes.element.isNotEmpty()) {
                            preferred.filter { sensorTypes.element.contains(it) }.ifEmpty { sensorTypes.element.take(4) }
                        } else listOf(1, 13, 10)
                        // Sensor type 1 is requested with an interval of 500000; the others with 0.
                        for (st in toReg) {
                            // Every type except 1 is started with an interval of 0.
                            val ivUs = if (st == 1) 500_000L else 0L
                            txEncrypted(os, log, seq, session, io, sensorCh.element, 0x8001, sensorStartRequestBody(st, ivUs), false, "SensorStart-$st")
                        }
                    }
                    else if (ch == mediaAudioCh.element) txEncrypted(os, log, seq, session, io, mediaAudioCh.element, 0x8000, AaPb.u32(1, mediaAudioCodec.element), false, "MediaAudioSetup")
                    else if (ch == speechCh.element)     txEncrypted(os, log, seq, session, io, speechCh.element,     0x8000, AaPb.u32(1, speechAudioCodec.element), false, "SpeechAudioSetup")
                }
            }
            0x09 -> {
                trace.append("ch${ch}-closed;")
                log("POST-TLS HU closed ch=$ch")
            }
            else -> when (ch) {
                // Branches match in order, so if two channel ids hold the same value, the earlier
                // one (video, then media audio, speech, sensor, bt, input) takes the message.
                videoCh.element -> when (type) {
                    // Video config — parse status, ACK window and the accepted config indices.
                    0x8003 -> {
                        // Field 1 = status, field 2 = max unacked, field 3 = config indices (plain or packed).
                        var st = 2
                        // When a field is absent, the defaults apply: status 2, which starts
                        // streaming at once, and an ack window of 2.
                        var maxAcked = 2
                        val indices = mutableListOf<Int>()
                        val pp2 = intArrayOf(0)
                        while (pp2[0] < body.size) {
                            // A key splits into the field number (k ushr 3) and the wire type (k
                            // and 7). For example, 0x18 is field 3, wire type 0, a plain index.
                            val k = readVarint(body, pp2).toInt(); val f = k ushr 3; val w = k and 7
                            when {
                                w == 0 -> { val v = readVarint(body, pp2).toInt(); when (f) { 1 -> st = v; 2 -> maxAcked = v; 3 -> indices.add(v) } }
                                // The packed length is capped at body.size, so an overlong length
                                // cannot read past the body.
                                w == 2 && f == 3 -> { val n = readVarint(body, pp2).toInt(); val m = minOf(pp2[0] + n, body.size); while (pp2[0] < m) indices.add(readVarint(body, pp2).toInt()) }
                                else -> if (!skipField(body, pp2, w)) break
                            }
                        }
                        // Pick the video config matching the HU's index set.
                        val (chosenIdx, nh) = selectVideoConfig(videoConfigList.element, indices)
                        // The chosen spec is stored even while streaming; the stream is not
                        // restarted below.
                        videoSpecNh.element = nh   // chosen spec is what the encoder must render
                        // A zero or negative window from the HU is raised to 1, so sending can
                        // still proceed.
                        videoMaxUnacked.set(maxOf(maxAcked, 1))
                        trace.append("vcfg-st${st};")
                        log("POST-TLS Video Config status=$st maxUnacked=${videoMaxUnacked.get()} indices=${indices} chosen=$chosenIdx (${nh.width}x${nh.height} dpi=${nh.dpi})")
                        // A config that arrives after streaming has begun only updates the spec
                        // and window.
                        if (!videoStreaming.element) {
                            if (st == 1) {
                                // Status 1: remember the chosen index and set a deadline 1.2s out.
                                chosenVideoIdx.element = chosenIdx
                                // The deadline uses wall-clock time, while the ack timestamps use
                                // uptimeMillis; compare it only with currentTimeMillis.
                                configDeadlineMs.element = System.currentTimeMillis() + 1200
                            } else {
                                // Otherwise start the video stream with the chosen config.
                                beginVideoStream(videoStreaming, videoCh, chosenVideoIdx, configDeadlineMs, os, log, seq, session, io, encoderNh, encoderFactory, videoSpecNh, trace, codecConfigBytes, videoBpFrozen, videoTimerNh, videoMaxUnacked, vidAcked, vidUnacked, vidLastAckMs, videoLiveInFlight, videoSendStartNh, videoLastSentNh, touchSeqNh, chosenIdx)
                            }
                        }
                    }
                    0x8004 -> {
                        // Media ACK — HU consumed frames; opens the video TX window.
                        val ackCount = parseMediaAckCount(body)
                        // Any ack, even one with a count of 0, marks the video as acknowledged and
                        // refreshes the timestamp.
                        vidAcked.set(true); vidLastAckMs.set(android.os.SystemClock.uptimeMillis())
                        // Clamped at zero, so acks beyond the number of frames sent never push the
                        // count negative.
                        vidUnacked.updateAndGet { maxOf(0, it - ackCount) }
                    }
                    // Video focus request.
                    0x8007 -> {
                        // Field 2 = requested focus mode; echoed back in the reply.
                        var focusReq = 1
                        val bv5 = IntArray(1)
                        while (bv5[0] < body.size) {
                            val k5 = readVarint(body, bv5).toInt()
                            val fld5 = k5 ushr 3; val w5 = k5 and 7
                            if (w5 == 0) { val v5 = readVarint(body, bv5).toInt(); if (fld5==2) focusReq=v5 }
                            else if (!skipField(body, bv5, w5)) break
                        }
                        // The reply echoes the requested mode with field 2 set to false, even for
                        // modes that do not grant projection.
                        txEncrypted(os, log, seq, session, io, videoCh.element, 0x8008, AaPb.cat(AaPb.u32(1, focusReq), AaPb.bool(2, false)), false, "VideoFocusReply")
                        // Modes 1 and 3 mean the phone projects.
                        vidHasFocus.element = focusReq == 1 || focusReq == 3
                        if (vidHasFocus.element) {
                            // Bring the encoder up (if needed), re-send the cached codec config and
                            // request a fresh keyframe.
                            startProjectionIfNeeded(encoderNh, videoCh, encoderFactory, videoSpecNh, trace, log, codecConfigBytes, io, videoStreaming, videoBpFrozen, videoTimerNh, videoMaxUnacked, vidAcked, vidUnacked, vidLastAckMs, videoLiveInFlight, videoSendStartNh, videoLastSentNh, touchSeqNh, os, seq, session)
                            // The codec config is re-sent only if one has been cached; otherwise
                            // just a keyframe is requested.
                            codecConfigBytes.get()?.let { txEncrypted(os, log, seq, session, io, videoCh.element, 0x0001, it, false, "CodecConfig-focus") }
                            encoderNh.element?.requestKeyFrame()
                        }
                    }
                    // Video focus notification from the HU.
                    0x8008 -> {
                        // Field 1 = focus mode; modes 1 and 3 mean the phone projects.
                        var focus = 1
                        val bv4 = IntArray(1)
                        while (bv4[0] < body.size) {
                            val k = readVarint(body, bv4).toInt(); val fld = k ushr 3; val w = k and 7
                            if (w == 0) { val v = readVarint(body, bv4).toInt(); if (fld == 1) focus = v } else if (!skipField(body, bv4, w)) break
                        }
                        vidHasFocus.element = focus == 1 || focus == 3
                        log("POST-TLS VideoFocusNotification focus=$focus projected=${vidHasFocus.element}")
                        if (vidHasFocus.element) {
                            startProjectionIfNeeded(encoderNh, videoCh, encoderFactory, videoSpecNh, trace, log, codecConfigBytes, io, videoStreaming, videoBpFrozen, videoTimerNh, videoMaxUnacked, vidAcked, vidUnacked, vidLastAckMs, videoLiveInFlight, videoSendStartNh, videoLastSentNh, touchSeqNh, os, seq, session)
                            codecConfigBytes.get()?.let { txEncrypted(os, log, seq, session, io, videoCh.element, 0x0001, it, false, "CodecConfig-focusN") }
                            encoderNh.element?.requestKeyFrame()
                        }
                    }
                    // UI config request — echo the body back as the reply.
                    0x8009 -> txEncrypted(os, log, seq, session, io, videoCh.element, 0x800A, body, false, "UiConfigReply")
                    else -> {}
                }
                mediaAudioCh.element -> when (type) {
                    0x8003 -> {
                        // Audio config — field 2 = max unacked (at least 1), field 3 = passed on to the sink.
                        var numBufs = 0
                        val bv33 = IntArray(1)
                        // An ack window of 4 is used when the config carries no field 2.
                        var confMaxAcked = 4
                        while (bv33[0] < body.size) {
                            val k=readVarint(body,bv33).toInt(); val f=k ushr 3; val w=k and 7
                            if (w==0){ val v=readVarint(body,bv33).toInt(); if(f==2) confMaxAcked=v; if(f==3) numBufs=v }
                            else if(!skipField(body,bv33,w)) break
                        }
                        audioMaxUnacked.set(maxOf(confMaxAcked, 1))
                        trace.append("acfg-ok;")
                        // Only codecs 1 and 2 get an audio sink.
                        if (mediaAudioCodec.element != 1 && mediaAudioCodec.element != 2) return
                        wireAudioSink(audioSinkNh, log, audioFramesNh, audUnacked, os, seq, session, io, audioMaxUnacked, audAcked, audLastAckMs, mediaAudioCh.element, mediaAudioSpec.element, numBufs, mediaAudioCodec.element)
                    }
                    0x8004 -> {
                        // Media ACK — HU consumed audio buffers; opens the audio TX window.
                        val ackCount = parseMediaAckCount(body)
                        audAcked.set(true); audLastAckMs.set(android.os.SystemClock.uptimeMillis())
                        // Same clamp as for video: extra acks leave the audio count at zero.
                        audUnacked.updateAndGet { maxOf(0, it - ackCount) }
                    }
                    else -> {}
                }
                speechCh.element -> when (type) {
                    0x8003 -> trace.append("scfg-ok;")
                    else -> {}
                }
                sensorCh.element -> when (type) {
                    0x8002 -> trace.append("sens-ok;")
                    0x8003 -> {
                        // Sensor event from the HU — merge into the current car sensor state.
                        _carSensors.value = parseSensorEvent(body, _carSensors.value)
                    }
                    else -> {}
                }
                btCh.element -> when (type) {
                    0x8001 -> {
                        // Bluetooth pairing request — reply with a pairing response (status 0, already paired).
                        trace.append("bt-pair;")
                        txEncrypted(os, log, seq, session, io, btCh.element, 0x8002, btPairingResponseBody(0, true), false, "BtPairingResponse")
                    }
                    0x8003 -> {
                        // Bluetooth authentication data — reply with result 0.
                        txEncrypted(os, log, seq, session, io, btCh.element, 0x8004, AaPb.u32(1, 0), false, "BtAuthResult")
                    }
                    else -> {}
                }
                inputCh.element -> when (type) {
                    0x8001 -> {
                        for (ke in parseKeyEvents(body)) {
                            // Keys are dropped while no encoder exists; they are not queued.
                            encoderNh.element?.dispatchKey(ke.keycode, ke.down)
                        }
                        // Rotary relative events → focus movement: delta>0 = 261, delta<0 = 260.
                        for (re in parseRelativeEvents(body)) {
                            // Events with a delta of 0 are dropped without being logged.
                            if (re.delta != 0) {
                                log("POST-TLS rotary code=${re.keycode} delta=${re.delta}")
                                // Example: delta -3 sends code 260 with a count of 3; delta 2
                                // sends 261 with a count of 2.
                                val directional = if (re.delta > 0) 261 else 260
                                encoderNh.element?.moveFocus(directional, abs(re.delta))
                            }
                        }
                        parseTouchReport(body)?.let { (action, pts, actionIdx) ->
                            touchSeqNh.incrementAndGet()
                            // touch.x/.y are in HU touch coords; map them to the phone surface.
                            val primary = pts.getOrNull(actionIdx) ?: pts.first()
                            // Scale HU coords → phone surface coords, if the touch spec is known and sane.
                            val phoneX: Float
                            val phoneY: Float
                            val tx = touchSpecNh.element
                            // Points up to 5% past the advertised touch size are still scaled;
                            // anything farther out, or a zero or missing touch spec, passes
                            // through unscaled.
                            if (tx != null && tx.width > 0 && tx.height > 0 && primary.x <= tx.width * 1.05f && primary.y <= tx.height * 1.05f) {
                                // Content area = chosen video size minus margins, offset by half the margins.
                                val cw = maxOf(videoSpecNh.element.width - videoSpecNh.element.widthMargin, 1)
                                // This local ch shadows the channel parameter: inside this block
                                // it is the content height in pixels, not a channel id.
                                val ch = maxOf(videoSpecNh.element.height - videoSpecNh.element.heightMargin, 1)
                                // Example: touch width 800, video width 1280 with widthMargin 80
                                // gives cw 1200, so HU x 400 maps to 40 + 0.5 × 1200 = 640.
                                phoneX = videoSpecNh.element.widthMargin / 2f + (primary.x.toFloat() / tx.width)  * cw
                                phoneY = videoSpecNh.element.heightMargin / 2f + (primary.y.toFloat() / tx.height) * ch
                            } else {
                                // Passthrough if no reliable HU scale.
                                phoneX = primary.x; phoneY = primary.y
                            }
                            // Action mapping to MotionEvent actions: 0 and 5 -> DOWN, 1 and 6 -> UP,
                            // everything else -> MOVE. A DOWN (0) records the down time.
                            val newAction = when (action) {
                                0 -> { touchDownAtMs.element = android.os.SystemClock.uptimeMillis(); 0 }
                                1 -> 1
                                2 -> 2
                                // Actions 5 and 6 map to DOWN and UP but do not reset
                                // touchDownAtMs, so later pointers keep the first pointer's down
                                // time.
                                5 -> 0
                                6 -> 1
                                else -> 2  // MOVE
                            }
                            // Until a DOWN has been seen, the down time falls back to the current
                            // uptime.
                            encoderNh.element?.injectTouch(phoneX, phoneY, newAction, touchDownAtMs.element.takeIf{it>0} ?: android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis())
                        }
                    }
                    else -> {}
                }
                else -> {}
            }
        }
    }

}
