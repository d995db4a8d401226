/*
 * Builds and parses AAP frames and drives the version exchange that comes before TLS on channel 0.
 * A frame is a 4-byte header (channel, flags, 16-bit big-endian length) followed by an inner part,
 * which is a 2-byte message id plus a body. Encoders layer as encodeFrame, then encodeMessage,
 * then the version and handshake builders. Callers write their output to an AaByteIo or an
 * OutputStream. On the receive side, bytes are accumulated, and tryParse and scanFrames turn them
 * back into Parsed records. negotiateBulk and negotiate alternate between sending version messages
 * and polling for replies until a version or SSL_HANDSHAKE frame shows up; the drain helpers then
 * collect handshake bodies, and writeSslHandshake sends TLS bytes back in chunks. Each call keeps
 * its own local accumulator, so the object holds no shared mutable state.
 */
package com.lordavex.drive.wire

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Parse and negotiate Android Auto framed transport frames (AAP).
 *
 * Traffic on the bulk transport is **not** raw TLS record framing. HUs open with **AAP** frames —
 * control channel `ch=00` with inner message ids such as `0x0001` VersionRequest and
 * `0x0003` SSL_HANDSHAKE whose **payload** is a TLS ClientHello.
 *
 * Header (big-endian length):
 *   byte0 channel
 *   byte1 flags  (bit0-1 frame type BULK/FIRST/MID/LAST, bit2 CONTROL, bit3 ENCRYPTED)
 *   byte2-3 inner length
 *   for frame type FIRST: the inner data starts at byte 8 instead of byte 4
 *
 * Inner (plaintext pre-handshake):
 *   if frame type is FIRST or BULK: byte0-1 message_id, then payload
 *   else: whole inner is payload (treated as SSL_HANDSHAKE, msg 3)
 *
 * Pre-handshake control messages (channel 0):
 *   0x0001 VERSION_REQUEST:  major(2) minor(2)
 *   0x0002 VERSION_RESPONSE: major(2) minor(2) status(2)
 *   0x0003 SSL_HANDSHAKE:    raw TLS in payload
 *   0x0004 AUTH_COMPLETE
 */
object AaAapVersion {

    // Channel / flags / type
    const val CHANNEL_CONTROL = 0
    /**
     * Frame types fill flags bits 0-1, and tryParse reads them as flags and 0x03; of the four,
     * only FIRST (1) is parsed with an 8-byte header.
     */
    const val FRAME_BULK = 3            // FIRST|LAST — single-frame message
    const val FRAME_FIRST = 1
    const val FRAME_MIDDLE = 0
    const val FRAME_LAST = 2
    /**
     * ENC_ENCRYPTED is bit 3 and TYPE_CONTROL is bit 2, and frameFlags ORs them onto the frame
     * type; for example, bulk with control gives 3 or 4 = 7.
     */
    const val ENC_PLAIN = 0
    const val ENC_ENCRYPTED = 8
    const val TYPE_SPECIFIC = 0
    const val TYPE_CONTROL = 4

    // Inner message ids (channel 0, pre-handshake)
    const val MSG_VERSION_REQUEST = 0x0001
    /**
     * Ids are written big-endian into the first two inner bytes by encodeMessage and read back the
     * same way by tryParse.
     */
    const val MSG_VERSION_RESPONSE = 0x0002
    const val MSG_SSL_HANDSHAKE = 0x0003
    const val MSG_AUTH_COMPLETE = 0x0004

    /**
     * Written as the third 16-bit field of every VersionResponse body built here.
     */
    const val STATUS_OK = 0

    /** Default version sent in VersionRequest / VersionResponse. */
    const val MAJOR = 1
    /**
     * Besides being the default minor, negotiate's final phone-first request also sends 1
     * directly.
     */
    const val MINOR = 1

    /** Minor versions probed during negotiation. */
    val PROBE_MINORS = intArrayOf(1, 4, 5, 6, 7)

    /**
     * ok is true once negotiateBulk sees a version exchange or handshake traffic; sslBodies can
     * still be empty with ok true, for example when afterVersionOk times out without a handshake.
     */
    data class NegotiateResult(
        val ok: Boolean,
        val sslBodies: List<ByteArray> = emptyList(),
    )

    /** Build a framed AAP message. */
    fun encodeFrame(
        channel: Int,
        flags: Int,
        payload: ByteArray,
    ): ByteArray {
        // The length goes into the header as two big-endian bytes, so a 6-byte inner part on
        // channel 0 with flags 3 yields the header 00 03 00 06.
        val len = payload.size
        val out = ByteArray(4 + len)
        out[0] = (channel and 0xFF).toByte()
        out[1] = (flags and 0xFF).toByte()
        out[2] = ((len ushr 8) and 0xFF).toByte()
        out[3] = (len and 0xFF).toByte()
        System.arraycopy(payload, 0, out, 4, len)
        return out
    }

    /** Encode inner message (message_id + body) and frame it on [channel]. */
    fun encodeMessage(
        channel: Int,
        msgId: Int,
        body: ByteArray = ByteArray(0),
        flags: Int = frameFlags(),
    ): ByteArray {
        // The inner part is the 2-byte id followed by the body; versionRequest(1, 1) comes out as
        // the 10 bytes 00 03 00 06 00 01 00 01 00 01.
        val inner = ByteArray(2 + body.size)
        inner[0] = ((msgId ushr 8) and 0xFF).toByte()
        inner[1] = (msgId and 0xFF).toByte()
        System.arraycopy(body, 0, inner, 2, body.size)
        return encodeFrame(channel, flags, inner)
    }

    /** Caps the reply version at 1.7: majors above 1, or major 1 with a minor above 7, get 1.7. */
    fun cappedVersionReply(major: Int, minor: Int): Pair<Int, Int> =
        when {
            // Traced cases: 0.5 is echoed unchanged (as is any major below 1), 2.3 becomes 1.7,
            // 1.9 becomes 1.7, and 1.4 passes through as 1.4.
            major < 1 -> major to minor
            major != 1 -> 1 to 7
            minor > 7 -> 1 to 7
            else -> major to minor
        }

    /**
     * With the defaults this gives 3 (BULK, plain, specific), which is the value every
     * encodeMessage call uses when no flags are passed.
     */
    fun frameFlags(
        bulk: Boolean = true,
        encrypted: Boolean = false,
        control: Boolean = false,
    ): Int {
        var f = if (bulk) FRAME_BULK else FRAME_FIRST
        if (encrypted) f = f or ENC_ENCRYPTED
        if (control) f = f or TYPE_CONTROL
        return f
    }

    fun versionResponse(
        major: Int = MAJOR,
        minor: Int = MINOR,
        status: Int = STATUS_OK,
    ): ByteArray {
        // The body is three big-endian shorts (major, minor, status), 6 bytes in total, and each
        // value is narrowed to 16 bits by toShort.
        val body = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN).apply {
            putShort(major.toShort())
            putShort(minor.toShort())
            putShort(status.toShort())
        }.array()
        return encodeMessage(CHANNEL_CONTROL, MSG_VERSION_RESPONSE, body)
    }

    /**
     * The body is two big-endian shorts; it is framed as message 0x0001 on channel 0 with the
     * default flags 3.
     */
    fun versionRequest(major: Int = MAJOR, minor: Int = MINOR): ByteArray {
        val body = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).apply {
            putShort(major.toShort())
            putShort(minor.toShort())
        }.array()
        return encodeMessage(CHANNEL_CONTROL, MSG_VERSION_REQUEST, body)
    }

    /**
     * Same body as versionResponse with the status fixed at OK; control=true sets bit 2, so the
     * flags byte becomes 7 instead of 3.
     */
    fun versionResponseFlags(
        major: Int,
        minor: Int,
        control: Boolean,
    ): ByteArray {
        val body = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN).apply {
            putShort(major.toShort())
            putShort(minor.toShort())
            putShort(STATUS_OK.toShort())
        }.array()
        val flags = frameFlags(bulk = true, encrypted = false, control = control)
        return encodeMessage(CHANNEL_CONTROL, MSG_VERSION_RESPONSE, body, flags)
    }

    /**
     * Counterpart of versionResponseFlags for the request; negotiateBulk uses it to send
     * phone-first requests in specific or control mode.
     */
    fun versionRequestFlags(
        major: Int,
        minor: Int,
        control: Boolean,
    ): ByteArray {
        val body = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).apply {
            putShort(major.toShort())
            putShort(minor.toShort())
        }.array()
        val flags = frameFlags(bulk = true, encrypted = false, control = control)
        return encodeMessage(CHANNEL_CONTROL, MSG_VERSION_REQUEST, body, flags)
    }

    /**
     * Always goes on channel 0 as a plain BULK frame, so tryParse reads it back with message id 3
     * and the TLS bytes as its payload.
     */
    fun sslHandshakeFrame(tlsRecord: ByteArray): ByteArray =
        encodeMessage(CHANNEL_CONTROL, MSG_SSL_HANDSHAKE, tlsRecord, frameFlags())

    /**
     * frameLen is the total number of bytes the frame used (header plus inner), as tryParse sets
     * it; scanners advance by this value and negotiateBulk adds these values up.
     */
    data class Parsed(
        val channel: Int,
        val flags: Int,
        val msgId: Int,
        val payload: ByteArray,
        val frameLen: Int = payload.size + 6,
    )

    /**
     * Parse one framed message at [offset]. Returns null if incomplete, invalid, or not AAP framing.
     */
    fun tryParse(
        bytes: ByteArray,
        offset: Int = 0,
    ): Parsed? {
        // A null result means "not enough bytes yet", so callers stop scanning at this point and
        // wait for more data.
        if (bytes.size - offset < 4) return null
        val channel = bytes[offset].toInt() and 0xFF
        val flags = bytes[offset + 1].toInt() and 0xFF
        val payloadLen =
            ((bytes[offset + 2].toInt() and 0xFF) shl 8) or
                (bytes[offset + 3].toInt() and 0xFF)
        // FIRST frames skip an 8-byte header; for example, flags 0x01 with length 10 needs 18
        // bytes before the frame can be parsed.
        val frameType = flags and 0x03
        val headerSize = if (frameType == 1) 8 else 4
        if (payloadLen < 0 || payloadLen > 1_000_000) return null
        // An incomplete frame returns null, so a partial frame at the end stays in the accumulator
        // until the rest arrives.
        if (bytes.size - offset < headerSize + payloadLen) return null
        val innerStart = offset + headerSize
        val inner = bytes.copyOfRange(innerStart, innerStart + payloadLen)
        // True for types 1 and 3 (FIRST and BULK). Types 0 and 2 carry no id and go to the else
        // branch.
        val hasMessageId =
            (frameType and 0x01) != 0 || frameType == 1
        val msgId: Int
        val payload: ByteArray
        if (hasMessageId) {
            // A frame that claims an id but has fewer than 2 inner bytes ends scanning even though
            // the frame is complete.
            if (inner.size < 2) return null
            msgId = ((inner[0].toInt() and 0xFF) shl 8) or (inner[1].toInt() and 0xFF)
            payload = if (inner.size > 2) inner.copyOfRange(2, inner.size) else ByteArray(0)
        } else {
            // No message id: whole inner is the SSL_HANDSHAKE payload.
            msgId = MSG_SSL_HANDSHAKE
            payload = inner
        }
        // For example, a BULK frame with length 6 gives frameLen 4 + 6 = 10, so the next frame
        // starts 10 bytes further on.
        return Parsed(channel, flags, msgId, payload, headerSize + payloadLen)
    }

    /**
     * Formats at most n bytes as lowercase hex pairs separated by spaces; it is only used for log
     * lines.
     */
    fun hexHead(
        b: ByteArray,
        n: Int = 24,
    ): String = b.take(n.coerceAtMost(b.size)).joinToString(" ") { "%02x".format(it.toInt() and 0xFF) }

    /**
     * Reads only what [InputStream.available] reports, so it does not block.
     * Returns the byte count read, 0 if nothing is available, or -1 if the read failed.
     */
    fun readAvailable(
        inp: InputStream,
        acc: ByteArrayOutputStream,
        buf: ByteArray,
        log: (String) -> Unit,
    ): Int {
        // If available() throws, that counts as 0 and nothing is read. If read throws, -1 is
        // returned, and a -1 from read itself passes through unchanged.
        val avail = try { inp.available() } catch (e: Exception) { 0 }
        if (avail <= 0) return 0
        val n = try { inp.read(buf, 0, minOf(buf.size, avail)) } catch (e: Exception) { -1 }
        // Only positive counts are appended, so acc never receives bytes from a failed read.
        if (n > 0) {
            acc.write(buf, 0, n)
            log("AAP RX $n head=${hexHead(buf, n.coerceAtMost(24))}")
        }
        return n
    }

    /**
     * Parses back-to-back frames from index 0 until tryParse returns null and logs each one. The
     * tail it could not parse is ignored, and because the stop position is not returned, callers
     * add up frameLen when they need it.
     */
    fun scanFrames(
        all: ByteArray,
        log: (String) -> Unit,
        tag: String,
    ): List<Parsed> {
        val frames = ArrayList<Parsed>()
        var pos = 0
        while (pos < all.size) {
            val p = tryParse(all, pos) ?: break
            log("$tag ch=${p.channel} flags=0x${p.flags.toString(16)} msg=0x${p.msgId.toString(16)} body=${p.payload.size}")
            frames += p
            pos += p.frameLen
        }
        return frames
    }

    /**
     * Matches only version request, version response or SSL_HANDSHAKE; AUTH_COMPLETE and other ids
     * do not count.
     */
    fun interesting(frames: List<Parsed>): Boolean =
        frames.any { it.msgId == MSG_VERSION_REQUEST || it.msgId == MSG_SSL_HANDSHAKE || it.msgId == MSG_VERSION_RESPONSE }

    /**
     * True when any frame has message id 0xFF or the encrypted bit (8) set in its flags.
     */
    fun isHuSignal(frames: List<Parsed>): Boolean =
        frames.any { it.msgId == 0xFF || (it.flags and ENC_ENCRYPTED) != 0 }

    /**
     * Handshake frames with empty payloads are dropped; the remaining bodies keep the order in
     * which they arrived.
     */
    fun sslBodiesOf(frames: List<Parsed>): List<ByteArray> =
        frames.filter { it.msgId == MSG_SSL_HANDSHAKE && it.payload.isNotEmpty() }
            .map { it.payload }

    /**
     * Negotiate the AAP version on a bulk transport up to SSL_HANDSHAKE. Returns inner SSL_HANDSHAKE
     * bodies (TLS ClientHello). Answers a HU VersionRequest if one arrives; otherwise, first with
     * specific flags and then with control flags, sends phone-first VersionRequests and then
     * VersionResponse probes for each minor in [PROBE_MINORS].
     */
    fun negotiateBulk(
        io: AaByteIo,
        log: (String) -> Unit,
        waitMs: Long = 10_000L,
        /** Bytes already received before negotiation starts. */
        seed: ByteArray = ByteArray(0),
    ): NegotiateResult {
        // gotAny only appears in log lines; it starts as true when seed bytes were passed in.
        var gotAny = seed.isNotEmpty()
        val acc = ByteArrayOutputStream()
        // scanned is the accumulator size at the last logged scan, and it is cleared together with
        // acc.
        var scanned = 0
        if (seed.isNotEmpty()) {
            acc.write(seed)
            log("AAP seed ${seed.size}B into negotiate")
        }
        // The default waitMs of 10000 gives 1666 ms per phase, and 3000 would give 500, raised to
        // 900. With up to 21 waits (one at the start, then 2 modes × 10 probes) plus extra waits,
        // the total can run well past waitMs.
        val phaseMs = (waitMs / 6).coerceAtLeast(900L)
        // Called after every write, so frames left over from an earlier probe are not matched
        // again against the new one.
        fun resetAcc() {
            acc.reset()
            scanned = 0
        }
        // Rescans the whole accumulator from 0 on each pass. It returns as soon as the frames
        // match interesting or isHuSignal; otherwise it returns the last scan when the deadline
        // passes.
        fun drainWait(deadlineMs: Long): List<Parsed> {
            val end = System.currentTimeMillis() + deadlineMs
            var lastFrames = emptyList<Parsed>()
            while (System.currentTimeMillis() < end) {
                val bytes = io.waitDrain(80)
                if (bytes.isNotEmpty()) {
                    gotAny = true
                    acc.write(bytes)
                }
                val all = acc.toByteArray()
                if (all.isEmpty()) continue
                // Only log frames when new bytes arrived since the last scan.
                lastFrames =
                    if (all.size > scanned) {
                        scanFrames(all, log, "AAP").also { scanned = all.size }
                    } else {
                        scanFrames(all, {}, "AAP")
                    }
                if (interesting(lastFrames)) return lastFrames
                if (isHuSignal(lastFrames)) return lastFrames
            }
            return lastFrames
        }
        // Waits waitMs/5, at least 1200 ms (2000 by default), for SSL_HANDSHAKE bodies, and
        // returns ok=true even when none arrive.
        fun afterVersionOk(reason: String): NegotiateResult {
            log("AAP wait SSL_HANDSHAKE after $reason")
            val frames = drainWait((waitMs / 5).coerceAtLeast(1200L))
            val bodies = sslBodiesOf(frames)
            log("AAP post-version sslBodies=${bodies.size} gotAny=$gotAny")
            return NegotiateResult(true, bodies)
        }
        log("AAP bulk phase1 wait VersionRequest ${phaseMs}ms (blocking bulk RX)")
        var frames = drainWait(phaseMs)
        // Phase 1: if the HU sent a VersionRequest first, reply to it and skip all probing.
        frames.firstOrNull { it.msgId == MSG_VERSION_REQUEST }?.let { req ->
            val bb = req.payload
            // Missing fields default to 1; for example, payload 00 01 00 09 reads as 1.9, which
            // cappedVersionReply turns into a 1.7 reply.
            val hu_major =
                if (bb.size >= 2) {
                    ((bb[0].toInt() and 0xFF) shl 8) or (bb[1].toInt() and 0xFF)
                } else {
                    1
                }
            val hu_minor =
                if (bb.size >= 4) {
                    ((bb[2].toInt() and 0xFF) shl 8) or (bb[3].toInt() and 0xFF)
                } else {
                    1
                }
            val (major, minor) = cappedVersionReply(hu_major, hu_minor)
            val rsp = versionResponse(major, minor, STATUS_OK)
            io.write(rsp)
            log("AAP TX VersionResponse (reply) ${rsp.size}B hex=${hexHead(rsp)} hu=$hu_major.$hu_minor reply=$major.$minor")
            // Clearing here also drops any bytes already buffered after the request, so
            // afterVersionOk only sees frames that arrive after the reply.
            resetAcc()
            return afterVersionOk("reply $major.$minor")
        }
        // A handshake that arrives without any version request is returned directly, and nothing
        // is sent.
        sslBodiesOf(frames).takeIf { it.isNotEmpty() }?.let {
            log("AAP already have SSL_HANDSHAKE without version reply bodies=${it.size}")
            return NegotiateResult(true, it)
        }
        // phase 2: phone-first VersionRequest, specific flags first, then control flags
        for (useCtl in booleanArrayOf(false, true)) {
            val ctlLabel = if (useCtl) "ctl" else "spec"
            for (minor in PROBE_MINORS) {
                val vr = versionRequestFlags(major = MAJOR, minor = minor, control = useCtl)
                io.write(vr)
                log("AAP TX VersionRequest phone-first $MAJOR.$minor $ctlLabel ${vr.size}B hex=${hexHead(vr)}")
                resetAcc()
                frames = drainWait(phaseMs)
                val huReq = frames.firstOrNull { it.msgId == MSG_VERSION_REQUEST }
                if (huReq != null) {
                    val bb = huReq.payload
                    val hu_major =
                        if (bb.size >= 2) {
                            ((bb[0].toInt() and 0xFF) shl 8) or (bb[1].toInt() and 0xFF)
                        } else {
                            1
                        }
                    // Without a minor in the request, the probed minor is used.
                    val hu_minor =
                        if (bb.size >= 4) {
                            ((bb[2].toInt() and 0xFF) shl 8) or (bb[3].toInt() and 0xFF)
                        } else {
                            minor
                        }
                    // The destructured minor shadows the loop's probed minor from here on.
                    val (major, minor) = cappedVersionReply(hu_major, hu_minor)
                    val rsp = versionResponseFlags(major, minor, useCtl)
                    io.write(rsp)
                    log("AAP TX VersionResponse after phone-first ${rsp.size}B hex=${hexHead(rsp)} hu=$hu_major.$hu_minor reply=$major.$minor")
                    resetAcc()
                    return afterVersionOk("phone-first $major.$minor $ctlLabel")
                }
                sslBodiesOf(frames).takeIf { it.isNotEmpty() }?.let {
                    log("AAP phone-first $MAJOR.$minor $ctlLabel got SSL_HANDSHAKE")
                    return NegotiateResult(true, it)
                }
                // The bytes after the parsed frames are kept; for example, with 14 buffered and
                // frames using 10, 4 bytes carry over into afterVersionOk.
                if (frames.any { it.msgId == MSG_VERSION_RESPONSE }) {
                    log("AAP RX VersionResponse after phone-first $MAJOR.$minor $ctlLabel")
                    val all = acc.toByteArray()
                    val used = frames.sumOf { it.frameLen }
                    resetAcc()
                    acc.write(all, used, all.size - used)
                    return afterVersionOk("hu response $MAJOR.$minor $ctlLabel")
                }
                // On an encrypted or 0xFF frame, send a VersionResponse with the same probed minor
                // and wait one more phase; if nothing matches, the loop moves on to the next
                // minor.
                if (isHuSignal(frames)) {
                    log("AAP HU signal after VersionRequest $MAJOR.$minor $ctlLabel — try VersionResponse")
                    val rsp = versionResponseFlags(MAJOR, minor, useCtl)
                    io.write(rsp)
                    log("AAP TX VersionResponse after signal ${rsp.size}B hex=${hexHead(rsp)}")
                    resetAcc()
                    val frames2 = drainWait(phaseMs)
                    val bodies = sslBodiesOf(frames2)
                    if (bodies.isNotEmpty() || interesting(frames2)) {
                        log("AAP after-signal interesting ssl=${bodies.size} gotAny=$gotAny")
                        return NegotiateResult(true, bodies)
                    }
                }
            }
            // send VersionResponse first, then wait for request / handshake
            for (minor in PROBE_MINORS) {
                // Response-first probes: success is any handshake body or any matching frame, even
                // if it has no bodies.
                val rsp = versionResponseFlags(MAJOR, minor, useCtl)
                io.write(rsp)
                log("AAP TX VersionResponse probe $MAJOR.$minor $ctlLabel ${rsp.size}B hex=${hexHead(rsp)}")
                resetAcc()
                frames = drainWait(phaseMs)
                val bodies = sslBodiesOf(frames)
                if (bodies.isNotEmpty() || interesting(frames)) {
                    log("AAP probe rsp $MAJOR.$minor $ctlLabel ssl=${bodies.size} gotAny=$gotAny")
                    return NegotiateResult(true, bodies)
                }
            }
        }
        // Reached only after both flag modes have used up all their probes; the result is ok=false
        // with no bodies.
        log("AAP negotiate exhausted gotAny=$gotAny bulkAlive=${io.isAlive}")
        return NegotiateResult(false)
    }

    /** @return true once a VersionResponse reply was sent or the HU answered with an AAP control frame. */
    fun negotiate(
        inp: InputStream,
        out: OutputStream,
        log: (String) -> Unit,
        /** Max wait for the whole negotiation; each phase waits a fifth of it (at least 800 ms). */
        waitMs: Long = 8_000L,
    ): Boolean {
        var gotAny = false
        val buf = ByteArray(8192)
        val acc = ByteArrayOutputStream()
        // The default 8000 ms gives 1600 ms per phase; with phase 1, five probes and the
        // phone-first request there are up to seven phases.
        val phaseMs = (waitMs / 5).coerceAtLeast(800L)

        // Polls every 40 ms and rescans and logs the whole buffer on each pass. It returns early
        // only when the frames match interesting; isHuSignal is not checked here.
        fun drainAvailable(deadlineMs: Long): List<Parsed> {
            val end = System.currentTimeMillis() + deadlineMs
            while (System.currentTimeMillis() < end) {
                if (readAvailable(inp, acc, buf, log) > 0) gotAny = true
                val all = acc.toByteArray()
                val frames = scanFrames(all, log, "AAP")
                if (interesting(frames)) return frames
                Thread.sleep(40)
            }
            return scanFrames(acc.toByteArray(), log, "AAP")
        }

        log("AAP phase1 wait VersionRequest ${phaseMs}ms (available-poll fallback)")
        var frames = drainAvailable(phaseMs)
        // Replies with the default 1.1 whatever version the request carried; unlike negotiateBulk,
        // there is no capping.
        frames.firstOrNull { it.msgId == MSG_VERSION_REQUEST }?.let {
            val rsp = versionResponse()
            out.write(rsp)
            out.flush()
            log("AAP TX VersionResponse (reply) ${rsp.size}B hex=${hexHead(rsp)}")
            return true
        }
        // Each probe clears the buffer first, so only frames arriving after this response count.
        for (minor in PROBE_MINORS) {
            val rsp = versionResponse(MAJOR, minor, STATUS_OK)
            out.write(rsp)
            out.flush()
            log("AAP TX VersionResponse probe $MAJOR.$minor ${rsp.size}B hex=${hexHead(rsp)}")
            acc.reset()
            frames = drainAvailable(phaseMs)
            if (interesting(frames)) return true
        }
        // phone-first fallback (some HUs want phone to send first)
        val vr = versionRequest(MAJOR, 1)
        out.write(vr)
        out.flush()
        log("AAP TX VersionRequest (phone-first) ${vr.size}B hex=${hexHead(vr)}")
        acc.reset()
        frames = drainAvailable(phaseMs)
        log("AAP negotiate fallback exhausted gotAny=$gotAny")
        return interesting(frames)
    }

    fun drainSslHandshakeBodies(
        io: AaByteIo,
        log: (String) -> Unit,
        waitMs: Long,
    ): List<ByteArray> {
        // Returns after the first pass that yields any bodies, which can hold several if multiple
        // frames arrived together, or with an empty list at the deadline.
        val bodies = mutableListOf<ByteArray>()
        val acc = ByteArrayOutputStream()
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            val bytes = io.waitDrain(100)
            if (bytes.isNotEmpty()) acc.write(bytes)
            val all = acc.toByteArray()
            var pos = 0
            while (pos < all.size) {
                val p = tryParse(all, pos) ?: break
                if (p.msgId == MSG_SSL_HANDSHAKE && p.payload.isNotEmpty()) {
                    bodies += p.payload
                    log("AAP SSL_HANDSHAKE body ${p.payload.size}B")
                }
                pos += p.frameLen
            }
            // Keep only the unparsed tail for the next round.
            if (pos > 0) {
                acc.reset()
                if (pos < all.size) acc.write(all, pos, all.size - pos)
            }
            // If nothing parsed, pos stays 0 and acc keeps all its bytes, so a partial frame keeps
            // growing until it completes.
            if (bodies.isNotEmpty()) break
        }
        return bodies
    }

    fun drainSslHandshakeBodies(
        inp: InputStream,
        acc: ByteArrayOutputStream,
        log: (String) -> Unit,
        waitMs: Long,
    ): List<ByteArray> {
        // The caller owns acc, so bytes left unparsed stay in it between calls and can be picked
        // up by a later call.
        val bodies = mutableListOf<ByteArray>()
        val buf = ByteArray(8192)
        val end = System.currentTimeMillis() + waitMs
        while (System.currentTimeMillis() < end) {
            readAvailable(inp, acc, buf, log)
            val all = acc.toByteArray()
            var pos = 0
            while (pos < all.size) {
                val p = tryParse(all, pos) ?: break
                if (p.msgId == MSG_SSL_HANDSHAKE && p.payload.isNotEmpty()) {
                    bodies += p.payload
                    log("AAP SSL_HANDSHAKE body ${p.payload.size}B")
                }
                pos += p.frameLen
            }
            // A partial tail is kept and a fully parsed buffer is cleared; when pos is 0, acc is
            // left untouched.
            if (pos > 0 && pos < all.size) {
                acc.reset()
                acc.write(all, pos, all.size - pos)
            } else if (pos == all.size) acc.reset()
            if (bodies.isNotEmpty()) break
            // Without data, the loop sleeps 30 ms between polls until the deadline passes.
            Thread.sleep(30)
        }
        return bodies
    }

    fun writeSslHandshake(
        io: AaByteIo,
        tlsBytes: ByteArray,
        log: (String) -> Unit,
    ) {
        if (tlsBytes.isEmpty()) return
        var off = 0
        while (off < tlsBytes.size) {
            // For example, 20000 TLS bytes are sent as chunks of 16000 and 4000, with inner
            // lengths 16002 and 4002, which fit the 16-bit length field.
            val chunk = minOf(16000, tlsBytes.size - off)
            val frame = sslHandshakeFrame(tlsBytes.copyOfRange(off, off + chunk))
            io.write(frame)
            log("AAP TX SSL_HANDSHAKE ${frame.size}B tls=$chunk hex=${hexHead(frame)}")
            off += chunk
        }
    }

    fun writeSslHandshake(
        out: OutputStream,
        tlsBytes: ByteArray,
        log: (String) -> Unit,
    ) {
        // Same chunking as the AaByteIo overload, but each frame is flushed before the next one is
        // built.
        if (tlsBytes.isEmpty()) return
        var off = 0
        while (off < tlsBytes.size) {
            val chunk = minOf(16000, tlsBytes.size - off)
            val frame = sslHandshakeFrame(tlsBytes.copyOfRange(off, off + chunk))
            out.write(frame)
            out.flush()
            log("AAP TX SSL_HANDSHAKE ${frame.size}B tls=$chunk hex=${hexHead(frame)}")
            off += chunk
        }
    }
}
