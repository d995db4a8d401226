/*
 * Runs the encrypted phase of a phone-to-car projection link. It holds hand-written protobuf
 * readers and writers, a receive loop, a frame reassembler, fragmenting encrypted send helpers,
 * and the video, audio, sensor and input handling built on them. runLiveSession creates
 * per-session holders (Ref and atomic values) plus one transmit lock, feeds received bytes through
 * AapRxReassembler, and hands complete messages to a LiveSessionMessageHandler. handleMsg routes
 * each message by channel and id and writes replies through txEncrypted, which frames and encrypts
 * them in txAapPayload while holding the lock. The exchange goes auth complete, service discovery,
 * one channel open per found service, per-channel setup, video config, then VideoStart, focus and
 * the projection engine, whose frames and audio return through sendMediaData and sendAudioPcm
 * under ACK-driven backpressure.
 */
package com.lordavex.drive.wire

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AaPostTls {

    /* ── Control message type ids (channel 0) ───────────────────────────── */
    const val MSG_SERVICE_DISCOVERY_REQUEST  = 0x0005
    /**
     * These ids are the two-byte big-endian type that txEncrypted prepends and AapRxReassembler
     * reads back. handleMsg matches the same values written as literals, for example 0x06 for
     * MSG_SERVICE_DISCOVERY_RESPONSE and 0x0F for MSG_SHUTDOWN_REQUEST.
     */
    const val MSG_SERVICE_DISCOVERY_RESPONSE = 0x0006
    const val MSG_CHANNEL_OPEN_REQUEST       = 0x0007
    const val MSG_CHANNEL_OPEN_RESPONSE      = 0x0008
    const val MSG_AUTH_COMPLETE              = 0x0004
    const val MSG_PING_REQUEST               = 0x000B
    const val MSG_PING_RESPONSE              = 0x000C
    const val MSG_AUDIO_FOCUS_REQUEST        = 0x0012
    const val MSG_AUDIO_FOCUS_RESPONSE       = 0x0013
    const val MSG_NAV_FOCUS_REQUEST          = 0x000D
    const val MSG_NAV_FOCUS_RESPONSE         = 0x000E
    const val MSG_SHUTDOWN_REQUEST           = 0x000F
    const val MSG_SHUTDOWN_RESPONSE          = 0x0010
    const val MSG_UNKNOWN_FF                 = 0x00FF
    const val MSG_CHANNEL_CLOSE_NOTIFICATION = 0x0009

    /* ── Bluetooth control messages ─────────────────────────────────────── */
    const val BT_PAIRING_REQUEST  = 0x8001
    /**
     * Ids from 0x8001 upward repeat across the Bluetooth, sensor, input and media groups.
     * handleMsg tells them apart by the channel the message arrived on, never by the id alone.
     */
    const val BT_PAIRING_RESPONSE = 0x8002
    const val BT_AUTH_DATA        = 0x8003
    const val BT_AUTH_RESULT      = 0x8004

    /* ── Channel ids ────────────────────────────────────────────────────── */
    const val CH_CONTROL = 0
    /**
     * Channel 0 carries control traffic. The working ids for the other streams come from the
     * service discovery response, and only the video channel falls back to 1 when no av service is
     * found.
     */
    const val CH_VIDEO   = 1
    const val CH_INPUT   = 2
    const val CH_SENSOR  = 3

    /* ── Codec types ────────────────────────────────────────────────────── */
    const val CODEC_PCM     = 1
    const val CODEC_AAC_LC  = 2
    const val CODEC_H264_BP = 3

    /* ── Sensor message types ───────────────────────────────────────────── */
    const val SENSOR_START_REQUEST       = 0x8001
    const val SENSOR_START_RESPONSE      = 0x8002
    const val SENSOR_EVENT_INDICATION    = 0x8003

    /* ── SensorType values ──────────────────────────────────────────────── */
    const val SENSOR_LOCATION            = 1
    /**
     * These values equal the field numbers parseSensorEvent reads: 1 location, 3 speed, 7 parking
     * brake, 10 night mode, 13 driving status. Gear (8) is in handleMsg's preferred registration
     * list, but parseSensorEvent has no branch for field 8.
     */
    const val SENSOR_GEAR                = 8
    const val SENSOR_SPEED               = 3
    const val SENSOR_PARKING_BRAKE       = 7
    const val SENSOR_NIGHT_MODE          = 10
    const val SENSOR_DRIVING_STATUS      = 13

    /* ── Input channel ──────────────────────────────────────────────────── */
    const val INPUT_REPORT              = 0x8001
    const val INPUT_KEY_BINDING_REQUEST = 0x8002
    const val INPUT_KEY_BINDING_RESPONSE= 0x8003

    /* ── Media messages ─────────────────────────────────────────────────── */
    const val MEDIA_SETUP                  = 0x8000
    const val MEDIA_START                  = 0x8001
    const val MEDIA_STOP                   = 0x8002
    const val MEDIA_CONFIG                 = 0x8003
    const val MEDIA_ACK                    = 0x8004  // car sends {2=received count}
    /**
     * sendMediaData and sendAudioPcm write this id as the two leading zero bytes of every data
     * record, followed by an 8-byte timestamp and the payload.
     */
    const val MEDIA_DATA                   = 0x0000
    const val MEDIA_VIDEO_FOCUS_REQUEST    = 0x8007
    const val MEDIA_VIDEO_FOCUS_NOTIFICATION = 0x8008

    /* ── Media codec config messages ────────────────────────────────────── */
    const val MEDIA_CODEC_CONFIG           = 0x0001
    const val MEDIA_UI_CONFIG_REQUEST      = 0x8009
    const val MEDIA_UI_CONFIG_REPLY        = 0x800A

    /* ── Status and audio enum values ───────────────────────────────────── */
    const val STATUS_OK                    = 0
    /**
     * handleMsg compares a channel's audioType against these values as literals: type 3 selects
     * the media sink and type 1 the second sink, which is stored in the speech holders.
     */
    const val AUDIO_STREAM_SPEECH          = 1
    const val AUDIO_STREAM_SYSTEM          = 2
    const val AUDIO_STREAM_MEDIA           = 3
    /**
     * wireAudioSink sends AUDIO_FOCUS_GAIN in field 1 from its start callback and
     * AUDIO_FOCUS_RELEASE from its stop callback, both with message id 18, which is 0x12.
     */
    const val AUDIO_FOCUS_RELEASE              = 4
    const val AUDIO_FOCUS_GAIN                 = 1
    const val AUDIO_FOCUS_GAIN_TRANSIENT       = 2

    /**
     * Held on the object rather than the session, so the last sensor state stays visible across
     * sessions until a new sensor event replaces it. handleMsg writes it, and parseSensorEvent
     * uses it as its default starting point.
     */
    private val _carSensors = MutableStateFlow(CarSensorState())
    val carSensors: StateFlow<CarSensorState> = _carSensors

    /**
     * Rewritten by sendMediaData at most once per PERF_WINDOW_MS. Observers see the numbers of the
     * last closed window.
     */
    private val _perfStats = MutableStateFlow(PerfStats())
    val perfStats: StateFlow<PerfStats> = _perfStats

    /**
     * Encodes a single field 1 varint of 0, the shape parseStatus reads back.
     */
    fun authCompleteBody(): ByteArray = AaPb.u32(1, 0)   // status = OK

    // Fields 4, 5 and 6 carry the name, brand and label strings.
    fun serviceDiscoveryRequestBody(
        name: String  = "Android Auto",
        brand: String = "Google",
        label: String = "Amni-Drive",
    ): ByteArray = AaPb.cat(
        AaPb.str(4, name),
        AaPb.str(5, brand),
        AaPb.str(6, label),
    )

    /**
     * The channel id goes both into the outer record header and into field 2 of this body.
     * openChannel passes the same value to each.
     */
    fun channelOpenRequestBody(channelId: Int, priority: Int = 0): ByteArray = AaPb.cat(
        AaPb.u32(1, priority),                    // field 1, varint
        AaPb.u32(2, channelId),                   // field 2, varint
    )

    /**
     * The period is converted with toInt before encoding. handleMsg passes 500000 for sensor type
     * 1 and 0 for every other type.
     */
    fun sensorStartRequestBody(
        sensorType: Int,
        minUpdatePeriodMs: Long = 0,
    ): ByteArray = AaPb.cat(
        AaPb.u32(1, sensorType),                  // field 1, varint
        AaPb.u32(2, minUpdatePeriodMs.toInt()),   // field 2, varint
    )

    /**
     * handleMsg replies to each pairing request with status 0 and alreadyPaired true.
     */
    fun btPairingResponseBody(status: Int = STATUS_OK, alreadyPaired: Boolean = true): ByteArray =
        AaPb.cat(
            AaPb.u32(1, status),                  // field 1 BluetoothPairingStatus
            AaPb.bool(2, alreadyPaired),          // field 2 bool
        )

    // Minimal protobuf walker for extracting a single varint field by tag.
    private fun readVarint(buf: ByteArray, pos: IntArray): Long {
        // pos is a one-element array, so the advanced offset survives the call. Every parser in
        // this object threads the same array through readVarint and skipField.
        var v = 0L; var shift = 0; var i = pos[0]
        // The loop also ends at the buffer end. A truncated varint therefore returns the bits
        // gathered so far and leaves pos at buf.size, which ends the caller's while loop.
        while (i < buf.size) {
            // Each byte adds its low 7 bits, least significant group first. Example: bytes 0xAC
            // 0x02 give 0x2C or (0x02 shl 7) = 44 + 256 = 300.
            val b = buf[i++].toInt() and 0xFF
            v = v or ((b and 0x7F).toLong() shl shift)
            if ((b and 0x80) == 0) break
            shift += 7
        }
        pos[0] = i; return v
    }

    /**
     * Advances pos past one field body of the given wire type. It returns false for wire types
     * other than 0, 1, 2 and 5, and when the field would end past the buffer. Every caller stops
     * parsing on false, so unknown or cut-off data ends a parse instead of throwing.
     */
    private fun skipField(buf: ByteArray, pos: IntArray, wire: Int): Boolean = when (wire) {
        0    -> { readVarint(buf, pos); true }
        // Fixed-width bodies are skipped without a check here; the final pos <= size test catches
        // the overrun. Example: with 3 bytes left, a fixed64 moves pos to size + 5 and the result
        // is false.
        1    -> { pos[0] += 8; true }
        5    -> { pos[0] += 4; true }
        2    -> {
            val len = readVarint(buf, pos).toInt()
            // The length is compared with the bytes left rather than with pos + len, so a huge len
            // cannot overflow the sum.
            if (len < 0 || len > buf.size - pos[0]) false
            else { pos[0] += len; true }
        }
        else -> false
    }.let { ok -> ok && pos[0] <= buf.size }

    // Returns the first varint value of field 1, or -1 if not found.
    fun parseStatus(body: ByteArray): Int {
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            // Each header splits as field = hdr ushr 3 and wire = hdr and 7. Varints of other
            // fields are read and dropped inline, so the next header starts at the right byte. An
            // empty body gives -1, and handleMsg treats only 0 as a successful channel open.
            val hdr = readVarint(body, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                val v = readVarint(body, pos).toInt()
                if (f == 1) return v
            } else if (!skipField(body, pos, w)) break
        }
        return -1
    }

    // Extract channelId (field 2) from a ChannelOpenRequest body.
    fun parseChannelId(body: ByteArray): Int {
        // Same walk as parseStatus, but it matches field 2, the slot where channelOpenRequestBody
        // writes the channel id.
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            val hdr = readVarint(body, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                val v = readVarint(body, pos).toInt()
                if (f == 2) return v
            } else if (!skipField(body, pos, w)) break
        }
        return -1
    }

    // Parse a video config:
    //   f1 resolution enum, f3 marginW, f4 marginH, f5 densityDpi
    private fun parseVideoConfig(vc: ByteArray): VideoSpec {
        val pos = intArrayOf(0)
        // Fields left out keep these values, so an empty config yields 800x480 at 160 dpi with no
        // margins.
        var resolution = 1                            // default: 800×480
        var densityDpi = 160
        var marginW = 0; var marginH = 0
        while (pos[0] < vc.size) {
            val hdr = readVarint(vc, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                val v = readVarint(vc, pos).toInt()
                when (f) {
                    1 -> resolution = v
                    3 -> marginW    = v
                    4 -> marginH    = v
                    5 -> densityDpi = v
                }
            } else if (!skipField(vc, pos, w)) break
        }
        // Example: resolution 3 maps to 1920x1080 and 6 to the portrait 720x1280. Any value
        // outside 2..9, including the default 1, gives 800x480.
        val (w, h) = when (resolution) {
            // VideoResolution enum
            2 -> 1280 to 720
            3 -> 1920 to 1080
            4 -> 2560 to 1440
            5 -> 3840 to 2160
            6 -> 720 to 1280;  7 -> 1080 to 1920
            8 -> 1440 to 2560; 9 -> 2160 to 3840
            else -> 800 to 480          // resolution=1 (default)
        }
        // The dpi is clamped to 120..480 and each margin to 0..(side - 100), so at least 100
        // pixels of content remain on each axis. For example, a width margin of 2000 on a
        // 1920-wide mode becomes 1820, and dpi 96 becomes 120. The frame rate is always 30,
        // whatever the config holds.
        return VideoSpec(w, h, fps = 30, dpi = densityDpi.coerceIn(120, 480),
                         widthMargin = marginW.coerceIn(0, w - 100),
                         heightMargin = marginH.coerceIn(0, h - 100))
    }

    // Parse an audio config: f1 sample rate, f2 bit depth, f3 channel count.
    // Out-of-range values keep the 48 kHz / 16 bit / 2 ch defaults.
    private fun parseAudioConfig(ac: ByteArray): AudioSpec {
        val pos = intArrayOf(0)
        var sampleRate = 48000
        var bits = 16
        var channels = 2
        // Each value is range-checked on its own. For example, rate 44100 with channel count 6
        // becomes 44100 Hz, 16 bit, 2 channels.
        while (pos[0] < ac.size) {
            val hdr = readVarint(ac, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                val v = readVarint(ac, pos).toInt()
                when (f) {
                    1 -> if (v in 8000..96000) sampleRate = v
                    2 -> if (v in 8..32) bits = v
                    3 -> if (v in 1..2) channels = v
                }
            } else if (!skipField(ac, pos, w)) break
        }
        return AudioSpec(sampleRate, bits, channels)
    }

    /* ── Sensor parsers ────────────────────────────────────────────── */

    private fun parseSensorTypes(payload: ByteArray): List<Int> {
        // Only length-delimited field-1 entries of payload are examined. Each is read as a
        // sub-message whose field-1 varints are sensor type ids. Results are de-duplicated in
        // first-seen order, so entries 1, 13, 1 give [1, 13].
        val out = ArrayList<Int>()
        for (sub in sub(payload, 1)) {
            val pos = intArrayOf(0)
            while (pos[0] < sub.size) {
                val hdr = readVarint(sub, pos).toInt()
                val f = hdr ushr 3; val w = hdr and 7
                if (w == 0 && f == 1) { out += readVarint(sub, pos).toInt() }
                else if (!skipField(sub, pos, w)) break
            }
        }
        return out.distinct()
    }

    // Address (field 1) and pairing methods (field 2, plain or packed).
    private fun parseBluetoothService(payload: ByteArray): Pair<String, List<Int>> {
        var addr = ""
        val methods = ArrayList<Int>()
        val pos = intArrayOf(0)
        while (pos[0] < payload.size) {
            val hdr = readVarint(payload, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            when {
                f == 1 && w == 2 -> {
                    val len = readVarint(payload, pos).toInt()
                    // A string whose length runs past the payload stops the walk, keeping whatever
                    // methods were already read.
                    if (len >= 0 && pos[0] + len <= payload.size) {
                        addr = String(payload, pos[0], len, Charsets.UTF_8)
                        pos[0] += len
                    } else break
                }
                f == 2 && w == 0 -> methods += readVarint(payload, pos).toInt()
                f == 2 && w == 2 -> {  // packed form
                    val len = readVarint(payload, pos).toInt()
                    // The packed end is clamped to the payload size instead of stopping. A short
                    // packed run therefore still yields the varints that are present.
                    val end = (pos[0] + len).coerceAtMost(payload.size)
                    while (pos[0] < end) methods += readVarint(payload, pos).toInt()
                }
                else -> if (!skipField(payload, pos, w)) break
            }
        }
        return addr to methods
    }

    /* ── Car-side sensor state ─────────────────────────────────────── */

    data class CarSensorState(
        val nightMode: Boolean? = null,
        val parkingBrake: Boolean? = null,
        val drivingStatus: Int? = null,
        val speedMps: Float? = null,
        val location: CarLocation? = null,
        val lastUpdateMs: Long = 0,
    )

    /** Decode a SensorEvent body. Only the fields we care about (NightMode,
     *  ParkingBrake, DrivingStatus, speed, LocationData) are surfaced;
     *  everything else is ignored. Defaults to the current sensor state. */
    fun parseSensorEvent(body: ByteArray, prev: CarSensorState = _carSensors.value): CarSensorState {
        /**
         * Starting from prev means a field missing from this event keeps its earlier value instead
         * of resetting to null.
         */
        var nm = prev.nightMode
        var pb = prev.parkingBrake
        var ds = prev.drivingStatus
        var speed = prev.speedMps
        var loc   = prev.location
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            val hdr = readVarint(body, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            // Only length-delimited fields are decoded. Varint and fixed fields at the top level
            // are skipped.
            if (w == 2) {
                val len = readVarint(body, pos).toInt()
                if (len < 0 || len > body.size - pos[0]) break
                val sub = body.copyOfRange(pos[0], pos[0] + len)
                pos[0] += len
                // Fields are applied in body order. When a speed field (3) follows a location with
                // its own speed, the value from field 3 wins; in the reverse order, the location's
                // speed wins.
                when (f) {
                    1 -> parseLocationData(sub)?.let { parsed ->
                        // Adopt the fix's speed when present.
                        if (parsed.speedMps != null) speed = parsed.speedMps
                        loc = parsed
                    }
                    // Example: 13889 becomes 13.889 m/s. Negative values are clamped to 0.
                    3 -> parseFirstVarintField1(sub)?.let { speed = (it / 1000f).coerceAtLeast(0f) } // mm/s
                    // Any nonzero value counts as true for both the parking brake and the
                    // night-mode flag.
                    7 -> parseFirstVarintField1(sub)?.let { pb = it != 0 }
                    10 -> parseFirstVarintField1(sub)?.let { nm = it != 0 }
                    13 -> parseFirstVarintField1(sub)?.let { ds = it }
                }
            } else if (!skipField(body, pos, w)) break
        }
        /**
         * lastUpdateMs is the wall-clock time of this parse, even when no field changed.
         */
        return CarSensorState(nm, pb, ds, speed, loc, System.currentTimeMillis())
    }

    /** Decode AA's `LocationData`. Geodetic values are scaled ints:
     *  lat/lng × 1e7, altitude × 1e2 (cm), accuracy / speed × 1e3,
     *  bearing × 1e6, × 1e3 or plain degrees.
     *  Returns null when the message has no valid lat/lng. */
    private fun parseLocationData(msg: ByteArray): CarLocation? {
        var lat: Int? = null
        var lng: Int? = null
        var accuracy: Int? = null
        var altitude: Int? = null
        var speed: Int? = null
        var bearing: Int? = null
        val pos = intArrayOf(0)
        while (pos[0] < msg.size) {
            val hdr = readVarint(msg, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                // toInt keeps the low 32 bits. A negative int32 sent as a ten-byte varint
                // therefore comes back with its sign, which southern latitudes and western
                // longitudes need.
                val v = readVarint(msg, pos).toInt()
                when (f) {
                    2 -> lat      = v      // latitude (×10^7)
                    3 -> lng      = v      // longitude (×10^7)
                    4 -> accuracy = v      // horizontal accuracy (mm)
                    5 -> altitude = v      // altitude (cm)
                    6 -> speed    = v      // speed (mm/s)
                    7 -> bearing  = v      // bearing, variable scale
                }
            } else if (!skipField(msg, pos, w)) break
        }
        // Latitude and longitude are both required. When either is missing the result is null, and
        // parseSensorEvent then keeps the previous location and speed.
        val latV = lat ?: return null
        val lngDeg = (lng ?: return null) / 1e7
        // Example: 377749000 becomes 37.7749 degrees.
        val latDeg = latV / 1e7
        // Reject out-of-range values and (0,0) placeholder fixes.
        if (latDeg < -90.0 || latDeg > 90.0 ||
            lngDeg < -180.0 || lngDeg > 180.0) return null
        if (kotlin.math.abs(latDeg) < 1e-5 && kotlin.math.abs(lngDeg) < 1e-5) return null
        return CarLocation(
            lat       = latDeg,
            lon       = lngDeg,
            accuracyM = accuracy?.takeIf { it > 0 }?.let { it / 1000f },   // mm → m
            speedMps  = speed?.takeIf { it >= 0 }?.let { it / 1000f },     // mm/s → m/s
            bearingDeg = bearing?.let {
                // Large values are ×1e6, 0..360 are plain degrees,
                // anything else is ×1e3.
                val deg = when {
                    // Examples: 90500000 gives 90.5, 45 gives 45 and 1234 gives 1.234. -5 is not
                    // in 0..360, so it is read as -0.005. The last expression folds every result
                    // into 0 until 360, so -90000 becomes -90 and then 270, and -0.005 becomes
                    // 359.995.
                    kotlin.math.abs(it) > 360_000 -> it / 1e6f
                    it in 0..360                  -> it.toFloat()
                    else                          -> it / 1e3f
                }
                ((deg % 360f) + 360f) % 360f
            },
            altitudeM = altitude?.let { it / 100.0 },
            receivedAtMs = System.currentTimeMillis(),
        )
    }

    /** Pull the first field-1 varint out of a small sub-message. Used for
     *  car-side state values which are all wrapped as `field N {varint}`.
     */
    private fun parseFirstVarintField1(msg: ByteArray): Int? {
        // A field-1 value sent with a non-varint wire type is skipped rather than read. A null
        // result lets parseSensorEvent keep the previous value.
        val pos = intArrayOf(0)
        while (pos[0] < msg.size) {
            val hdr = readVarint(msg, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                val v = readVarint(msg, pos).toInt()
                if (f == 1) return v
            } else if (!skipField(msg, pos, w)) break
        }
        return null
    }

    /* ── Media ACK counting + perf stats ───────────────────────────── */

    // Received count (field 2) of a media ACK, at least 1.
    fun parseMediaAckCount(body: ByteArray): Int {
        val pos = intArrayOf(0)
        var count = 0
        while (pos[0] < body.size) {
            val hdr = readVarint(body, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            if (w == 0) {
                val v = readVarint(body, pos).toInt()
                // A later field 2 overwrites an earlier one, so the last value wins. An empty or
                // field-less ACK counts as 1, so each ACK frees at least one slot in the callers'
                // counters.
                if (f == 2) count = v
            } else if (!skipField(body, pos, w)) break
        }
        return count.coerceAtLeast(1)
    }


    // Parsers that read input, channel, key, relative-event and touch-report messages
    // from protobuf bytes, plus the video selection and key-binding request helpers.

    private fun parseInputKeys(sub: ByteArray): List<Int> {
        val out = ArrayList<Int>()
        val p = intArrayOf(0)
        while (p[0] < sub.size) {
            val tag = readVarint(sub, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            // Key codes may come unpacked, one varint per field-1 entry, or packed as one
            // length-delimited run. Both forms append in order, and a packed run that overruns the
            // buffer ends the walk.
            if (f == 1 && wire == 0) { out += readVarint(sub, p).toInt(); continue }
            if (f == 1 && wire == 2) { // packed
                val n = readVarint(sub, p).toInt(); val end = p[0] + n
                if (n < 0 || end > sub.size) break
                while (p[0] < end) out += readVarint(sub, p).toInt(); continue
            }
            if (!skipField(sub, p, wire)) break
        }
        return out
    }

    // ---- sub-message extraction ----
    private fun sub(buf: ByteArray, field: Int): List<ByteArray> {
        // Each matching field is copied out, so callers own the arrays. Non-matching
        // length-delimited fields are stepped over by their length.
        val out = ArrayList<ByteArray>(); val p = intArrayOf(0)
        while (p[0] < buf.size) {
            val tag = readVarint(buf, p).toInt(); val wire = tag and 7
            if (wire == 2) {
                val n = readVarint(buf, p).toInt()
                if (n < 0 || n > buf.size - p[0]) break
                if (tag ushr 3 == field) out += buf.copyOfRange(p[0], p[0] + n)
                p[0] += n
            } else if (!skipField(buf, p, wire)) break
        }
        return out
    }

    // ---- Channels ----
    private fun parseInputTouchScreen(sub: ByteArray): TouchSpec? {
        var real: TouchSpec? = null
        val p = intArrayOf(0)
        while (p[0] < sub.size) {
            val tag = readVarint(sub, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(sub, p, wire)) break; continue }
            val n = readVarint(sub, p).toInt()
            if (n < 0 || n > sub.size - p[0]) break
            val t = sub.copyOfRange(p[0], p[0] + n); p[0] += n
            // Only fields 2 and 3 describe touch surfaces. Inside each, field 1 is the width and
            // field 2 the height, and a nonzero field 4 excludes that entry.
            if (f != 2 && f != 3) continue
            var w = 0; var h = 0; var synth = 0
            val tp = intArrayOf(0)
            while (tp[0] < t.size) {
                val tg = readVarint(t, tp).toInt(); val ff = tg ushr 3; val wr = tg and 7
                if (wr == 0) { val v = readVarint(t, tp).toInt()
                    when (ff) { 1 -> w = v; 2 -> h = v; 4 -> synth = if (v != 0) 1 else 0 }
                } else if (!skipField(t, tp, wr)) break
            }
            // Entries with a zero or negative width or height are skipped as well.
            if (synth != 0 || w <= 0 || h <= 0) continue
            if (f == 2) return TouchSpec(w, h) // a field-2 touchscreen wins
            // A valid field-3 entry is kept only as a fallback. Example: field 3 at 1024x600
            // followed by field 2 at 800x480 returns 800x480; field 3 alone returns 1024x600.
            if (real == null) real = TouchSpec(w, h)
        }
        return real
    }

    fun parseChannels(body: ByteArray): List<ChanInfo> {
        val out = ArrayList<ChanInfo>(); val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire == 2) {
                val n = readVarint(body, p).toInt()
                if (n < 0 || n > body.size - p[0]) break
                val emb = body.copyOfRange(p[0], p[0] + n); p[0] += n
                // Services without an id in field 1 come back null from parseService and are left
                // out of the list.
                if (f == 1) parseService(emb)?.let { out += it }
            } else if (!skipField(body, p, wire)) break
        }
        return out
    }

    private fun parseService(emb: ByteArray): ChanInfo? {
        var id = -1; var kind = "unk"; var touch: TouchSpec? = null; var codec = 0
        var audioType = 0
        var videoSpecs: List<VideoSpec> = emptyList(); var keyCodes: List<Int> = emptyList()
        var audioSpecs: List<AudioSpec> = emptyList(); var sensorTypes: List<Int> = emptyList()
        var bluetoothAddress = ""; var bluetoothPairingMethods: List<Int> = emptyList()
        val p = intArrayOf(0)
        while (p[0] < emb.size) {
            val tag = readVarint(emb, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            // A field-1 varint sets the id, and a non-negative id decides whether a ChanInfo is
            // returned at all. Varints of other fields are read and dropped.
            if (wire == 0) { val v = readVarint(emb, p).toInt(); if (f == 1) id = v; continue }
            if (wire != 2) { if (!skipField(emb, p, wire)) break; continue }
            val n = readVarint(emb, p).toInt()
            if (n < 0 || n > emb.size - p[0]) break
            val sub = emb.copyOfRange(p[0], p[0] + n); p[0] += n
            // Field numbers map to kinds: 2 sensor, 3 av (media sink), 4 input, 5 avin, 6 bt, 8
            // nav, 12 vendor. Each match overwrites kind, so the last recognised field decides,
            // and a service with none of them stays "unk".
            when (f) {
                4 -> { kind = "input"; touch = parseInputTouchScreen(sub); keyCodes = parseInputKeys(sub) }
                2 -> { kind = "sensor"; sensorTypes = parseSensorTypes(sub) }
                3 -> { kind = "av"; val m = parseMediaSink(sub); codec = m.codecType
                       audioType = m.audioType; videoSpecs = m.videoSpecs; audioSpecs = m.audioSpecs }
                5 -> kind = "avin"
                6 -> { kind = "bt"; val parsed = parseBluetoothService(sub)
                       bluetoothAddress = parsed.first; bluetoothPairingMethods = parsed.second }
                8 -> kind = "nav"
                12 -> kind = "vendor"
            }
        }
        return if (id >= 0) ChanInfo(id, kind, videoSpecs, touch, keyCodes, codec, audioType,
            audioSpecs, sensorTypes, bluetoothAddress, bluetoothPairingMethods) else null
    }

    private fun parseMediaSink(sub: ByteArray): ParsedMediaSink {
        var codecType = 0
        var audioType = 0
        val videoSpecs = mutableListOf<VideoSpec>()
        val audioSpecs = mutableListOf<AudioSpec>()
        val p = intArrayOf(0)
        while (p[0] < sub.size) {
            val tag = readVarint(sub, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            // Field 1 is the codec type and field 2 the audio stream type. Repeated fields 3 and 4
            // each append one AudioSpec or VideoSpec in order. The position in videoSpecs is the
            // index that selectVideoConfig returns and beginVideoStream sends in VideoStart.
            if (wire == 0) {
                val v = readVarint(sub, p).toInt()
                if (f == 1) codecType = v
                if (f == 2) audioType = v
                continue
            }
            if (wire != 2) { if (!skipField(sub, p, wire)) break; continue }
            val n = readVarint(sub, p).toInt()
            if (n < 0 || n > sub.size - p[0]) break
            val value = sub.copyOfRange(p[0], p[0] + n); p[0] += n
            when (f) {
                3 -> audioSpecs += parseAudioConfig(value)
                4 -> videoSpecs += parseVideoConfig(value)
            }
        }
        return ParsedMediaSink(codecType, audioType, videoSpecs, audioSpecs)
    }

    fun selectVideoConfig(specs: List<VideoSpec>, indices: List<Int>): Pair<Int, VideoSpec> {
        // With no specs, the default VideoSpec (1920x720) is returned with the first requested
        // index, or 0 when none was requested.
        if (specs.isEmpty()) return Pair(indices.firstOrNull() ?: 0, VideoSpec())
        // An empty index list makes every spec a candidate. Indices past the end are dropped by
        // getOrNull.
        val indexes = if (indices.isEmpty()) specs.indices.toList() else indices
        val candidates = indexes.mapNotNull { index -> specs.getOrNull(index)?.let { index to it } }
        // Only specs whose long side is at most 1920 and short side at most 1080
        // are accepted; among those the largest pixel area wins.
        val accepted = candidates.filter { (_, spec) ->
            maxOf(spec.width, spec.height) <= 1920 && minOf(spec.width, spec.height) <= 1080
        }
        // Example: specs 800x480, 1280x720, 1920x1080 and 2560x1440 with no indices give (2,
        // 1920x1080). With indices [3], nothing passes the size filter, so the first candidate (3,
        // 2560x1440) is returned. With [7], there are no candidates and (0, 800x480) is returned.
        // A portrait 1080x1920 passes, because only the long and short sides are compared. Ties
        // keep the earlier candidate.
        return accepted.maxByOrNull { (_, spec) -> spec.width.toLong() * spec.height }
            ?: candidates.firstOrNull()
            ?: Pair(0, specs.first())
    }

    fun keyBindingRequestBody(keycodes: List<Int>): ByteArray {
        // An empty list is replaced by a fixed default set. Duplicates are dropped, and each code
        // is written as its own field-1 varint, not packed.
        val codes = keycodes.ifEmpty { listOf(3,4,19,20,21,22,23,66,0x55,87,88,0x104,0x105) }
        val b = ByteArrayOutputStream()
        for (k in codes.distinct()) b.write(AaPb.u32(1, k)) // field1 key_codes
        return b.toByteArray()
    }

    fun parseKeyEvents(body: ByteArray): List<KeyEvt> {
        val out = ArrayList<KeyEvt>(); val p = intArrayOf(0)
        while (p[0] < body.size) {
            // The walk is three levels deep. Top-level field 4 holds repeated field-1 key events,
            // and each event has field 1 keycode and field 2 down flag. At the first two levels
            // only length-delimited fields are entered.
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(body, p, wire)) break; continue }
            val n = readVarint(body, p).toInt()
            if (n < 0 || n > body.size - p[0]) break
            val msg = body.copyOfRange(p[0], p[0] + n); p[0] += n
            if (f == 4) { // inject_key_event: field1 key_event (repeated)
                val q = intArrayOf(0)
                while (q[0] < msg.size) {
                    val t2 = readVarint(msg, q).toInt(); val f2 = t2 ushr 3; val w2 = t2 and 7
                    if (w2 != 2) { if (!skipField(msg, q, w2)) break; continue }
                    val n2 = readVarint(msg, q).toInt()
                    if (n2 < 0 || n2 > msg.size - q[0]) break
                    val ke = msg.copyOfRange(q[0], q[0] + n2); q[0] += n2
                    if (f2 == 1) { // key_event: field1 keycode, field2 down
                        val r = intArrayOf(0); var kc = -1; var dn = false
                        while (r[0] < ke.size) {
                            val t3 = readVarint(ke, r).toInt(); val f3 = t3 ushr 3; val w3 = t3 and 7
                            if (w3 != 0) { if (!skipField(ke, r, w3)) break; continue }
                            val v = readVarint(ke, r).toInt()
                            if (f3 == 1) kc = v else if (f3 == 2) dn = v != 0
                        }
                        // Events without a keycode keep -1 and are dropped. A missing down field
                        // means key up.
                        if (kc >= 0) out += KeyEvt(kc, dn)
                    }
                }
            }
        }
        return out
    }

    fun parseRelativeEvents(body: ByteArray): List<RelEvt> {
        val out = ArrayList<RelEvt>(); val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(body, p, wire)) break; continue }
            val n = readVarint(body, p).toInt()
            if (n < 0 || n > body.size - p[0]) break
            val msg = body.copyOfRange(p[0], p[0] + n); p[0] += n
            if (f == 6) { // relative_event_indication: field1 data (repeated)
                val q = intArrayOf(0)
                while (q[0] < msg.size) {
                    val t2 = readVarint(msg, q).toInt(); val f2 = t2 ushr 3; val w2 = t2 and 7
                    if (w2 != 2) { if (!skipField(msg, q, w2)) break; continue }
                    val n2 = readVarint(msg, q).toInt()
                    if (n2 < 0 || n2 > msg.size - q[0]) break
                    val re = msg.copyOfRange(q[0], q[0] + n2); q[0] += n2
                    if (f2 == 1) { // RelativeEvent: field1 type, field2 delta
                        val r = intArrayOf(0); var delta = 0; var type = 0
                        while (r[0] < re.size) {
                            val t3 = readVarint(re, r).toInt(); val f3 = t3 ushr 3; val w3 = t3 and 7
                            if (w3 != 0) { if (!skipField(re, r, w3)) break; continue }
                            val v = readVarint(re, r).toInt()
                            if (f3 == 1) type = v else if (f3 == 2) delta = v
                        }
                        // Zero deltas are dropped. A negative delta sent as a two's-complement
                        // varint comes back negative through toInt, and handleMsg uses the sign to
                        // choose the focus direction.
                        if (delta != 0) out += RelEvt(type, delta)
                    }
                }
            }
        }
        return out
    }

    private fun parseTouchReport(body: ByteArray): Triple<Int, List<TouchPtr>, Int>? {
        var report: ByteArray? = null; val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(body, p, wire)) break; continue }
            val n = readVarint(body, p).toInt()
            if (n < 0 || n > body.size - p[0]) break
            // A later field 3 replaces an earlier one, so only the last report in the body is
            // parsed.
            if (f == 3) report = body.copyOfRange(p[0], p[0] + n)
            p[0] += n
        }
        val r = report ?: return null
        var id = -1; var ts = 0; val ptrs = ArrayList<TouchPtr>(); val q = intArrayOf(0)
        while (q[0] < r.size) {
            val t = readVarint(r, q).toInt(); val f = t ushr 3; val wire = t and 7
            // Field 2 goes into the third value of the result and field 3 into the first.
            // handleMsg reads the first as the touch action and the third as the index of the
            // acting pointer.
            if (wire == 0) { val v = readVarint(r, q).toInt(); if (f == 2) ts = v; if (f == 3) id = v }
            else if (wire == 2) {
                val n = readVarint(r, q).toInt()
                if (n < 0 || n > r.size - q[0]) break
                val t2 = r.copyOfRange(q[0], q[0] + n); q[0] += n
                if (f == 1) { // Pointer
                    var x = 0f; var y = 0f; var pid = 0
                    val pp = intArrayOf(0)
                    while (pp[0] < t2.size) {
                        val tg = readVarint(t2, pp).toInt(); val ff = tg ushr 3; val wr = tg and 7
                        if (wr == 0) { val v = readVarint(t2, pp).toInt()
                            when (ff) { 1 -> x = v.toFloat(); 2 -> y = v.toFloat(); 3 -> pid = v } }
                        else if (!skipField(t2, pp, wr)) break
                    }
                    // A pointer missing x or y gets 0 for that axis. Its id defaults to 0.
                    ptrs += TouchPtr(x, y, pid)
                }
            } else if (!skipField(r, q, wire)) break
        }
        // A report without field 3 (left at -1) or without pointers returns null, and handleMsg
        // then injects nothing.
        return if (id >= 0 && ptrs.isNotEmpty()) Triple(id, ptrs, ts) else null
    }

    /**
     * The keepalive in runLiveSession fires only when nothing has been received for PING_STALE_MS
     * and the previous ping is older than this. An idle link therefore sees at most one ping per
     * 15 s.
     */
    private const val PING_INTERVAL_MS = 15_000L

    /**
     * Largest plain slice that txAapPayload encrypts into one record. Longer messages are split;
     * for example, 40000 bytes go out as 16384, 16384 and 7232.
     */
    private const val LIVE_ENCRYPTED_FRAME_SIZE = 16_384

    private const val PING_STALE_MS = 15_000L

    /**
     * If no discovery request has gone out 1.5 s after the loop starts, runLiveSession sends one
     * itself.
     */
    private const val DISCOVERY_RETRY_START_MS = 1_500L

    /**
     * When the reassembler consumes nothing and the pending receive buffer grows past this size,
     * the buffer is discarded.
     */
    private const val MAX_RX_REASSEMBLY_BYTES = 256_000

    /**
     * In sendMediaData, a congested non-key frame is skipped only while lastCongestionRestartMs
     * lies within this many ms of now; past that, the count restarts.
     */
    private const val MEDIA_BACKPRESSURE_BASE_MS = 250L

    /**
     * Same window for sendAudioPcm, measured against its own lastCongestionRestartMs.
     */
    private const val AUDIO_BACKPRESSURE_BASE_MS = 350L

    /**
     * sendAudioPcm's drop threshold is max(audioFramesEnqueued × AUDIO_QUEUE_MULTIPLIER,
     * AUDIO_MIN_QUEUED). For example, 4 gives max(12, 8) = 12, and 1 gives 8.
     */
    private const val AUDIO_MIN_QUEUED = 8

    private const val AUDIO_QUEUE_MULTIPLIER = 3

    /**
     * Length of the frame-rate window that sendMediaData closes before publishing perfStats.
     */
    private const val PERF_WINDOW_MS = 1_000L

    @Throws(IOException::class)
    fun runLiveSession(
        io: AaByteIo,
        ssl: AoaSslSession,
        log: (String) -> Unit,
        maxDurationMs: Long = 3_600_000L,
        createProjection: (VideoSpec) -> AmniProjectionEngine,
    ): Result {
        // Every holder below is created per session and passed by reference to the handler, the
        // timers in this loop and the send helpers, so they all work on one shared state. The -1
        // defaults mark channels not yet assigned.
        val streamingStarted = Ref.BooleanRef()
        val videoChannel = Ref.IntRef()
        videoChannel.element = -1
        val inputChannel = Ref.IntRef()
        inputChannel.element = -1
        val sensorChannel = Ref.IntRef()
        sensorChannel.element = -1
        val btChannel = Ref.IntRef()
        btChannel.element = -1
        val audioChannel = Ref.IntRef()
        audioChannel.element = -1
        val audioCodec = Ref.IntRef()
        val speechChannel = Ref.IntRef()
        speechChannel.element = -1
        val speechCodec = Ref.IntRef()
        val audioSpec = Ref.ObjectRef<AudioSpec>()
        audioSpec.element = AudioSpec(48000, 16, 2)
        val touchSpec = Ref.ObjectRef<TouchSpec?>()
        val inputKeys = Ref.ObjectRef<List<Int>>()
        inputKeys.element = emptyList()
        val sensorTypes = Ref.ObjectRef<List<Int>>()
        sensorTypes.element = emptyList()
        val discoveryCount = Ref.IntRef()
        val rxFrameCount = Ref.IntRef()
        val openedCount = Ref.IntRef()
        val logein = StringBuilder()
        val videoSpec = Ref.ObjectRef<VideoSpec>()
        videoSpec.element = VideoSpec()
        val videoConfigs = Ref.ObjectRef<List<VideoSpec>>()
        videoConfigs.element = emptyList()
        val engine = Ref.ObjectRef<AmniProjectionEngine?>()
        val audioSink = Ref.ObjectRef<AaAudioStreamer.Sink?>()
        val videoStreamStarted = Ref.BooleanRef()
        val focusGranted = Ref.BooleanRef()
        val videoConfigIndex = Ref.IntRef()
        videoConfigIndex.element = -1
        val configAckWaitUntilMs = Ref.LongRef()
        // These atomics are also reached from the encoder frame sink set up in
        // startProjectionIfNeeded and from the audio callbacks set up in wireAudioSink, not only
        // from this loop.
        val cachedCodecConfig = AtomicReference<ByteArray?>(null)
        val mediaAckCount = AtomicInteger(0)
        val videoMaxUnacked = AtomicInteger(2)
        val keyFrameWait = AtomicBoolean(false)
        val droppedFrames = AtomicLong(0L)
        val videoCongested = AtomicBoolean(false)
        val perfBytes = AtomicLong(0L)
        val perfWindowStart = AtomicLong(SystemClock.uptimeMillis())
        val perfFrames = AtomicInteger(0)
        val lastAckAtMs = AtomicLong(0L)
        val touchCount = AtomicLong(0L)
        val audioQueued = AtomicInteger(0)
        val audioMaxUnacked = AtomicInteger(4)
        val audioCongested = AtomicBoolean(false)
        val lastAudioCongestionMs = AtomicLong(0L)
        val audioSessionCounter = AtomicInteger(1)
        val touchDownAtMs = Ref.LongRef()
        val lastRxMs = Ref.LongRef()
        lastRxMs.element = System.currentTimeMillis()
        var lastPingMs = System.currentTimeMillis()
        // txAapPayload holds this lock across all fragments of a message, so messages sent from
        // the loop, the handler and the media callbacks never interleave on the wire.
        val txLock = Any()
        // sendDiscovery walks this list: the first request uses the first pair, and every later
        // request uses the second.
        val serviceIdentities = listOf("Android Auto" to "Google", "AcmeCar" to "Acme")

        // Incoming records with flag 0x08 go through the decrypt function built from ssl before
        // their fragments are joined.
        val reassembler = AapRxReassembler(AppDecryptReassembler(ssl), log)
        // The handler shares these holders across messages, so state set by one message is seen
        // by the next and by the timers below.
        val handler = LiveSessionMessageHandler(
            rxFrameCount, lastRxMs, inputChannel, sensorChannel,
            log, logein, discoveryCount, streamingStarted,
            videoChannel, videoConfigs, videoSpec,
            touchSpec, inputKeys, sensorTypes, btChannel,
            audioChannel, audioCodec, audioSpec,
            speechChannel, speechCodec, openedCount,
            videoMaxUnacked, videoStreamStarted,
            videoConfigIndex, configAckWaitUntilMs,
            videoCongested, lastAckAtMs, mediaAckCount,
            focusGranted, cachedCodecConfig, engine,
            audioMaxUnacked, audioCongested, lastAudioCongestionMs,
            audioQueued, serviceIdentities, txLock, LIVE_ENCRYPTED_FRAME_SIZE,
            ssl, io, createProjection, keyFrameWait,
            droppedFrames, perfFrames, perfBytes,
            perfWindowStart, touchCount, audioSink,
            audioSessionCounter, touchDownAtMs,
        )
        val sessionStart = System.currentTimeMillis()
        // Bytes that do not yet form a whole frame wait here between reads.
        val rxBuf = ByteArrayOutputStream()

        try {
            // The loop ends when maxDurationMs elapses (one hour by default) or io reports the
            // link gone. An exception from io leaves through the finally block below.
            while (System.currentTimeMillis() - sessionStart < maxDurationMs && io.isAlive) {
                val data = io.waitDrain(100L)
                val now = System.currentTimeMillis()

                if (data.isNotEmpty()) {
                    rxBuf.write(data)
                    // The whole pending buffer is parsed again on each read. process returns how
                    // many leading bytes formed complete frames.
                    val buf = rxBuf.toByteArray()
                    val consumed = reassembler.process(buf, "aap", handler)
                    // Keep any trailing partial record for the next read.
                    if (consumed > 0) {
                        rxBuf.reset()
                        if (consumed < buf.size) rxBuf.write(buf, consumed, buf.size - consumed)
                    } else if (buf.size > MAX_RX_REASSEMBLY_BYTES) {
                        rxBuf.reset()
                    }
                    // After data arrives the loop goes straight back to reading, so the timer
                    // checks below run only on passes that received nothing.
                    continue
                }

                // Checked only while the count is still 0; sendDiscovery raises it, so this
                // proactive send happens at most once.
                if (discoveryCount.element == 0 && now - sessionStart > DISCOVERY_RETRY_START_MS) {
                    sendDiscovery(
                        discoveryCount, serviceIdentities, streamingStarted, logein, txLock, log,
                        LIVE_ENCRYPTED_FRAME_SIZE, ssl, io, "timeout-proactive",
                    )
                }

                // A video config with status 1 leaves a stored index and deadline in handleMsg. If
                // the stream has not started by then, this starts it with that stored index.
                if (!videoStreamStarted.element && videoConfigIndex.element >= 0 && now >= configAckWaitUntilMs.element) {
                    log("POST-TLS Video Config STATUS_WAIT timeout — starting idx=${videoConfigIndex.element}")
                    beginVideoStream(
                        videoStreamStarted, videoChannel, videoConfigIndex, configAckWaitUntilMs, txLock, log,
                        LIVE_ENCRYPTED_FRAME_SIZE, ssl, io, engine, createProjection, videoSpec, logein,
                        cachedCodecConfig, awaitingKeyFrame = keyFrameWait, videoDrops = droppedFrames,
                        maxUnacked = videoMaxUnacked, ackSeen = videoCongested, unacked = mediaAckCount,
                        lastAckMs = lastAckAtMs, fpsFrameCount = perfFrames, fpsBytesTotal = perfBytes,
                        fpsWindowStartMs = perfWindowStart, touchCounter = touchCount,
                        channelIndex = videoConfigIndex.element,
                    )
                }

                // Keep the link alive when nothing has been received for a while.
                if (streamingStarted.element && now - lastRxMs.element > PING_STALE_MS && now - lastPingMs > PING_INTERVAL_MS) {
                    lastPingMs = now
                    // Message 0x000B is MSG_PING_REQUEST. Its field 1 is the low 31 bits of the
                    // wall clock, which keeps the value a non-negative Int.
                    txEncrypted(txLock, log, LIVE_ENCRYPTED_FRAME_SIZE, ssl, io, 0, 0x000B, AaPb.u32(1, (now and 0x7FFF_FFFF).toInt()), needsAck = false, tag = "PingKeepalive", quiet = true)
                }
            }
        } finally {
            // Teardown runs on normal exit and on exceptions: the audio sink is detached, partial
            // fragments are dropped, and the engine is stopped with any error swallowed.
            audioSink.element?.let { AaAudioStreamer.detachSink(it) }
            reassembler.clear()
            runCatching { engine.element?.stop() }
        }

        // A session that never picked a video channel reports channel 1.
        val videoCh = if (videoChannel.element > 0) videoChannel.element else 1
        return Result(streamingStarted.element, videoCh, rxFrameCount.element, logein.toString())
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
            // Flag 0x08 marks an encrypted record, the same bit AapRxReassembler checks, and
            // critical messages add 0x04. 0x01 marks the first fragment and 0x02 the last, so a
            // single-record message carries heur or 3.
            val heur = if (critical) (8 or 4) else 8
            val ctl = message.size
            // The lock spans every fragment of one message, so another thread's record cannot land
            // between them.
            synchronized(lock) {
                var off = 0
                // An empty message still produces one record, because a chunk of 0 is both the
                // first and the last.
                while (true) {
                    val rem = ctl - off
                    val chunk = if (rem > maxPlain) maxPlain else rem
                    val first = off == 0
                    val last = off + chunk == ctl
                    var flags = if (first) heur or 1 else heur
                    if (last) {
                        flags = flags or 2
                    }
                    // The first fragment of a split message also carries the total plain length.
                    val framed = first && !last
                    // A message that fits in one record is encrypted without copying it first.
                    val slice = if (off == 0 && chunk == ctl) {
                        message
                    } else {
                        message.copyOfRange(off, off + chunk)
                    }
                    // Each fragment is encrypted separately. The two header length bytes hold the
                    // encrypted size, big-endian, not the plain size.
                    val enc = ssl.encryptApp(slice)
                    // Example: 40000 plain bytes with maxPlain 16384 give three records. The first
                    // has flags heur or 1 and an 8-byte header whose last four bytes hold 40000,
                    // the second has heur and a 4-byte header, and the third has heur or 2.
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
                // The logged flags are always heur or 3, also for messages that were split.
                log("POST-TLS TX ch=$channel flags=0x${(heur or 3).toString(16)} $label plain=$ctl")
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so callers such as openChannel carry on as if the
            // send had worked.
            log("POST-TLS TX fail ch=$channel $label ${e.message}")
        }
    }

    internal fun txEncrypted(
        txLock: Any,
        log: (String) -> Unit,
        maxPayload: Int,
        session: AoaSslSession,
        io: AaByteIo,
        outerChannelId: Int,
        msgType: Int,
        body: ByteArray,
        needsAck: Boolean,
        tag: String,
        quiet: Boolean = false,
    ) {
        // Prepends the message id as two big-endian bytes; for example, 0x8001 becomes 0x80 0x01
        // followed by body. needsAck is passed on as the critical flag, which adds 0x04 to every
        // record.
        val msg = ByteArray(2 + body.size)
        msg[0] = msgType.ushr(8).and(0xFF).toByte()
        msg[1] = msgType.and(0xFF).toByte()
        if (body.isNotEmpty()) body.copyInto(msg, 2)
        txAapPayload(txLock, log, maxPayload, session, io, outerChannelId, msg, needsAck, tag, quiet)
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
        // Nothing is sent once io reports the link down.
        if (!io.isAlive) return
        // Codec config is copied into cachedCodecConfig and sent before the started check, so it
        // is stored even before VideoStart. startProjectionIfNeeded and the focus handlers resend
        // that copy later.
        if (isCodecConfig) {
            val tainted = payload.copyOf()
            cachedCodecConfig.set(tainted)
            txEncrypted(lock, log, maxPlain, ssl, io, channel, 0x0001, payload, needsAck = false, tag = "CodecConfig")
            return
        }
        // Until VideoStart has gone out, data frames are discarded without being counted.
        if (!videoStreamStarted.element) return

        // While encoderRestartPending is set, every non-key frame is counted in mediaSkipCount and
        // dropped. The next key frame clears the flag and is sent.
        if (isKeyFrame) {
            encoderRestartPending.set(false)
        } else if (encoderRestartPending.get()) {
            mediaSkipCount.incrementAndGet()
            return
        }

        val nowMs = SystemClock.uptimeMillis()
        // The threshold is four times consecutiveMediaDrops, at least 12. For example, 2 gives 12
        // and 5 gives 20.
        val queuedBackpressure = maxOf(consecutiveMediaDrops.get() * 4, 12)

        // Key frames always pass this check. Once the count reaches the threshold, a frame is
        // skipped if lastCongestionRestartMs is at most MEDIA_BACKPRESSURE_BASE_MS old, and only
        // the first such skip asks the engine for a key frame. If the timestamp is older, the
        // count restarts at 0 and the frame goes out.
        if (congested.get() && !isKeyFrame && consecutiveQueueHits.get() >= queuedBackpressure) {
            val sinceQueueHit = nowMs - lastCongestionRestartMs.get()
            if (sinceQueueHit <= MEDIA_BACKPRESSURE_BASE_MS) {
                if (encoderRestartPending.compareAndSet(false, true)) {
                    engine.element?.requestKeyFrame()
                }
                mediaSkipCount.incrementAndGet()
                return
            }
            consecutiveQueueHits.set(0)
        }

        // Data record layout: id 0x0000 in two bytes, then the 8-byte big-endian timestamp, then
        // the encoded frame.
        val record = ByteArray(10 + payload.size)
        record[0] = 0x00
        record[1] = 0x00
        java.nio.ByteBuffer.wrap(record, 2, 8).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(ptsUs)
        payload.copyInto(record, 10)
        txAapPayload(lock, log, maxPlain, ssl, io, channel, record, critical = false, label = "VideoData", quiet = true)

        // The count rises by one for each frame sent. handleMsg lowers the same counter on each
        // video media ACK, where it is passed as vidUnacked.
        val queuedFrames = consecutiveQueueHits.incrementAndGet()
        val frames = perfFrames.incrementAndGet()
        val bytes = perfBytes.addAndGet(payload.size.toLong())
        val elapsedMs = nowMs - perfStartAt.get()
        // The compareAndSet against the start value just read lets only one caller close each
        // window. Example: 29 frames in 1002 ms give 29000 / 1002 = 28 fps. The value of
        // cachedVideoChannel fills the touches field as it stands.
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
        // A channel id of 0 or less means no audio channel, so nothing is sent.
        if (!io.isAlive || channel <= 0) return
        // Example: audioFramesEnqueued 4 gives max(12, 8) = 12.
        val queued = maxOf(audioFramesEnqueued.get() * AUDIO_QUEUE_MULTIPLIER, AUDIO_MIN_QUEUED)
        // Frames are dropped only while encoderRestartPending is set, the count is at the
        // threshold, and lastCongestionRestartMs is at most AUDIO_BACKPRESSURE_BASE_MS old.
        // Otherwise the count resets and the frame is sent. Unlike video, no frame type is exempt.
        if (encoderRestartPending.get() && consecutiveQueueHits.get() >= queued) {
            val sinceQueueHit = SystemClock.uptimeMillis() - lastCongestionRestartMs.get()
            if (sinceQueueHit <= AUDIO_BACKPRESSURE_BASE_MS) return
            consecutiveQueueHits.set(0)
        }
        // Same layout as a video data record: zero id, 8-byte big-endian timestamp, payload.
        val record = ByteArray(10 + payload.size)
        record[0] = 0x00
        record[1] = 0x00
        java.nio.ByteBuffer.wrap(record, 2, 8).order(java.nio.ByteOrder.BIG_ENDIAN).putLong(ptsUs)
        payload.copyInto(record, 10)
        txAapPayload(lock, log, maxPlain, ssl, io, channel, record, critical = false, label = "AudioData", quiet = true)
        // Counted after sending. wireAudioSink's start callback resets this counter, and handleMsg
        // lowers it on audio media ACKs.
        consecutiveQueueHits.incrementAndGet()
    }

    /* ── Discovery, channel open, audio sink, projection start ───────── */

    /** Sends the next ServiceDiscoveryRequest from [list]; once the list is
     *  exhausted the last entry is sent again. */
    private fun sendDiscovery(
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
        // Postfix ++ reads the old count before raising it. With two pairs, successive calls use
        // indexes 0, 1, 1, … while the count keeps rising; handleMsg's retry logic compares that
        // count against 3.
        val i = idx.element++.coerceAtMost(list.lastIndex)
        val rec = list[i]
        // Marks discovery as sent. runLiveSession reports this flag as Result.discovery and
        // requires it before sending keepalive pings.
        sent.element = true
        builder.append("sd-req-" + s + ";")
        // Sent on channel 0 as id 5 (MSG_SERVICE_DISCOVERY_REQUEST), with the label field left at
        // its default.
        txEncrypted(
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
    private fun openChannel(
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
        // An id of 0 or less means the service was not found, so channel 0 is never opened here.
        if (channelId <= 0) return
        builder.append("open-" + reason + "-" + channelId + ";")
        // The request goes out on the channel being opened, with the critical flag set.
        txEncrypted(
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
        // Counted even when the send failed, since txAapPayload logs errors instead of throwing.
        // handleMsg stops discovery retries once this count is nonzero.
        openCount.element += 1
    }

    /** Creates and attaches the audio sink for [chId] once. With codec type 2
     *  the PCM goes through an AAC encoder, otherwise it is sent as is. */
    private fun wireAudioSink(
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
        // Only the first call per session builds a sink. A later audio config leaves the existing
        // one in place.
        if (sinkRef.element != null || chId <= 0) return
        // Holds the AAC encoder while audio focus is held.
        val aacHolder = kotlin.jvm.internal.Ref.ObjectRef<AacAudioEncoder?>()
        // onStart sends focus gain (id 18, field 1 = 1) on channel 0, then a start message (id
        // 32769) on chId carrying a fresh session id and cfgIdx. onStop sends a stop (id 32770)
        // and a focus release (field 1 = 4). The session id comes from a counter that rises on
        // every start.
        val sink =
            AaAudioStreamer.Sink(
                sampleRate = spec.sampleRate,
                channels = spec.channels,
                bits = spec.bits,
                onStart = {
                    val sessionId = audioSessionId.getAndIncrement()
                    // Reset the unacked counter for the new audio stream.
                    audioUnacked.set(0)
                    txEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = 0, msgType = 18,
                        body = AaPb.u32(1, 1),
                        needsAck = false, tag = "AudioFocusGain")
                    txEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = chId, msgType = 32769,
                        body = AaPb.cat(
                            AaPb.u32(1, sessionId),
                            AaPb.u32(2, cfgIdx),
                        ),
                        needsAck = false, tag = "AudioStart ch=" + chId + " idx=" + cfgIdx)
                    if (codecType == 2) {
                        // Each start replaces any earlier encoder. The sample rate is clamped to
                        // 16000..48000 and any channel count other than 1 is sent as stereo, so
                        // the encoder can differ from spec; for example, 8000 Hz becomes 16000.
                        aacHolder.element?.release()
                        aacHolder.element = AacAudioEncoder(
                            sampleRate = spec.sampleRate.coerceIn(16_000, 48_000),
                            channels = if (spec.channels == 1) 1 else 2,
                            onConfig = { config ->
                                txEncrypted(txLock, log, maxPayload, session, io,
                                    outerChannelId = chId, msgType = 1,
                                    body = config,
                                    needsAck = false, tag = "AudioCodecConfig ch=" + chId)
                            },
                            onFrame = { frame, ptsUs ->
                                sendAudioPcm(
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
                        // PCM that arrives while no encoder exists, before the first start or
                        // after a stop, is dropped.
                        aacHolder.element?.pushPcm(pcm, ptsUs)
                    } else {
                        sendAudioPcm(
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
                onStop = {
                    aacHolder.element?.release()
                    aacHolder.element = null
                    txEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = chId, msgType = 32770,
                        body = ByteArray(0),
                        needsAck = false, tag = "AudioStop ch=" + chId)
                    txEncrypted(txLock, log, maxPayload, session, io,
                        outerChannelId = 0, msgType = 18,
                        body = AaPb.u32(1, 4),
                        needsAck = false, tag = "AudioFocusRelease")
                },
            )
        // The sink is stored before it is attached, so a repeated call returns at the guard above.
        sinkRef.element = sink
        AaAudioStreamer.attachSink(sink)
        log("POST-TLS audio sink armed ch=" + chId + " codec=" + codecType + " " + spec.sampleRate + "Hz/" + spec.bits + "b/" + spec.channels + "ch")
    }

    /** Starts the projection engine once the video channel is known and
     *  routes its encoded frames to the video channel. */
    private fun startProjectionIfNeeded(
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
        // Returns when an engine already exists or no video channel is known. A null from
        // makeEngine stores nothing, so a later call can try again.
        if (engineRef.element != null || videoCh.element <= 0) return
        val e = makeEngine(videoSpec.element) ?: return
        // Each encoded frame is passed to sendMediaData by position, with videoCh read again for
        // every frame.
        e.setFrameSinkTyped { data, isConfig, isKey, _ptsUs ->
            sendMediaData(io, codecConfigBytes, videoStarted, awaitingKeyFrame, videoDrops, maxUnacked, ackSeen, unacked, lastAckMs, engineRef, fpsFrameCount, fpsBytesTotal, fpsWindowStartMs, touchCounter, txLock, log, maxPayload, session, videoCh.element, data, isKeyFrame = isKey, isCodecConfig = isConfig, ptsUs = _ptsUs)
        }
        // The engine is stored only when start reports success.
        if (e.start()) {
            engineRef.element = e
            builder.append("proj-ok;")
            log("POST-TLS projection started " + videoSpec.element.width + "x" + videoSpec.element.height + " ch=" + videoCh.element)
            // Resend the stored codec config so the head unit has the
            // parameter sets for the frames that follow.
            codecConfigBytes.get()?.let { sps ->
                txEncrypted(
                    txLock = txLock, log = log, maxPayload = maxPayload,
                    session = session, io = io, outerChannelId = videoCh.element,
                    msgType = 1, body = sps, needsAck = false,
                    tag = "CodecConfig-resend")
            }
            // Ask for a key frame so decoding can start right away.
            e.requestKeyFrame()
        } else {
            // The video stream stays marked as started after this failure, so a later
            // beginVideoStream call returns early and does not retry.
            log("POST-TLS projection engine failed to start")
        }
    }

    /** Starts the video stream once: sends VideoStart and VideoFocusRequest on
     *  the video channel, then starts projection if needed. */
    private fun beginVideoStream(
        started: kotlin.jvm.internal.Ref.BooleanRef,
        videoCh: kotlin.jvm.internal.Ref.IntRef,
        pendingStartIdx: kotlin.jvm.internal.Ref.IntRef,
        waitConfigDeadlineMs: kotlin.jvm.internal.Ref.LongRef,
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
        // Needs a known video channel. The started flag is set before anything is sent, so any
        // later call returns at once.
        if (started.element || videoCh.element <= 0) return
        started.element = true
        // -1 and 0L clear the pending start, so the config-timeout path does not fire again.
        pendingStartIdx.element = -1
        waitConfigDeadlineMs.element = 0L
        // VideoStart: f1 = 0, f2 = the configuration index.
        txEncrypted(
            txLock = txLock, log = log, maxPayload = maxPayload,
            session = session, io = io, outerChannelId = videoCh.element,
            msgType = 32769, body = AaPb.cat(AaPb.u32(1, 0), AaPb.u32(2, channelIndex)),
            needsAck = false, tag = "VideoStart idx=" + channelIndex)
        // Message 32775 is MEDIA_VIDEO_FOCUS_REQUEST, sent with field 2 = 1 and field 3 = 0.
        txEncrypted(
            txLock = txLock, log = log, maxPayload = maxPayload,
            session = session, io = io, outerChannelId = videoCh.element,
            msgType = 32775,
            body = AaPb.cat(
                AaPb.u32(2, 1),
                AaPb.u32(3, 0),
            ),
            needsAck = false, tag = "VideoFocusRequest")
        // Projection starts only after VideoStart and the focus request are written. The codec
        // config resend in startProjectionIfNeeded therefore follows them on the wire.
        startProjectionIfNeeded(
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

    /* ── Message handling ──────────────────────────────────────────── */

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
        // Every message, including ignored ones, updates the receive count and the wall-clock time
        // of the last receipt.
        rxCount.element++
        lastRxWall.element = System.currentTimeMillis()

        // Don't spam logs on per-frame messages (ping, media ACK, touch input, sensor events).
        val quiet = type == 0x0B || type == 0x0C || type == 0x8004 ||
            (ch == inputCh.element && type == 0x8001) ||
            (ch == sensorCh.element && type == 0x8003)
        if (!quiet) {
            log("POST-TLS RX $tag ch=$ch msg=0x${type.toString(16)} body=${body.size} hex=${AaAapVersion.hexHead(body, 20)}")
        }

        // Channel 0 holds control messages and always returns after its switch. Every other
        // channel is dispatched by message id and by which stored channel id it matches.
        if (ch == 0) {
            when (type) {
                0x0F -> {
                    // ByeByeRequest — acknowledge with ByeByeResponse.
                    trace.append("byebye;")
                    // In this method seq is passed wherever txEncrypted expects maxPayload, and os
                    // wherever it expects the lock.
                    txEncrypted(os, log, seq, session, io, 0, 0x10, ByteArray(0), false, "ByeByeResponse")
                }
                0x12 -> {
                    // AudioFocusRequest → AudioFocusNotification with state 1.
                    txEncrypted(os, log, seq, session, io, 0, 0x13, AaPb.u32(1, 1), false, "AudioFocusNotification")
                }
                0x04 -> {
                    // The status is parsed and handed to AaCertStore.noteAuthRefusal whatever its
                    // value. -1 means the body had no field 1.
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
                    sdAnswered.element = true
                    val channels = parseChannels(body)
                    log("POST-TLS ServiceDiscoveryResponse channels=${channels.size} ${channels.joinToString { "${it.id}:${it.kind}" }}")
                    // The video channel is the first channel that isVideoSink accepts, else the
                    // first av channel of any sort.
                    val vid = channels.firstOrNull { it.isVideoSink } ?: channels.firstOrNull { it.kind == "av" }
                    val inp = channels.firstOrNull { it.kind == "input" }
                    val sen = channels.firstOrNull { it.kind == "sensor" }
                    val bt = channels.firstOrNull { it.kind == "bt" }
                    // Media audio: prefer an audio sink of type 3 with codec 1, then looser matches
                    // that stay off the video channel.
                    val aud = channels.firstOrNull { it.isAudioSink && it.audioType == 3 && it.codecType == 1 }
                        ?: channels.firstOrNull { it.isAudioSink && it.audioType == 3 }
                        ?: channels.firstOrNull { it.isAudioSink && it.codecType == 1 && it.id != vid?.id }
                        ?: channels.firstOrNull { it.isAudioSink && (vid == null || it.id != vid.id) }
                    // Second audio sink: type 1, distinct from the media sink.
                    val sys = channels.firstOrNull { it.isAudioSink && it.audioType == 1 && (aud == null || it.id != aud.id) }
                    // Example for the audio choice above: sinks 4 (type 3, codec 2) and 5 (type 1,
                    // codec 1) make 4 the media sink through the second rule and 5 the speech
                    // sink. Each found service then gets one ChannelOpenRequest.
                    if (vid != null) {
                        videoCh.element = vid.id; videoConfigList.element = vid.videoSpecs
                        vid.videoSpec?.let { videoSpecNh.element = it }
                        log("POST-TLS picked videoCh=${videoCh.element} configs=${videoConfigList.element.size} primary=${videoSpecNh.element.width}x${videoSpecNh.element.height} margins=${videoSpecNh.element.widthMargin}x${videoSpecNh.element.heightMargin} dpi=${videoSpecNh.element.dpi}")
                        openChannel(trace, channelOpened, os, log, seq, session, io, videoCh.element, "av")
                    } else {
                        // With no av service, channel 1 is assumed and opened anyway.
                        videoCh.element = 1
                        openChannel(trace, channelOpened, os, log, seq, session, io, videoCh.element, "av")
                    }
                    if (inp != null) {
                        // The touch spec may be null. The touch handler then passes coordinates
                        // through unscaled.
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
                        // Codec 2 is kept, and any other codec type is recorded as 1. An audio
                        // sink without a config gets 48 kHz, 16 bit, stereo.
                        mediaAudioCodec.element = if (aud.codecType == 2) 2 else 1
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
                // The ping body is echoed unchanged on channel 0 with id 0x0C, marked quiet so no
                // log line is written.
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
                        // retryN is the count before this retry: 1 sends a full request with the
                        // critical flag, and 0 or 2 send an empty one. For example, after one
                        // discovery request the next 0xFF sends the full form, the one after that
                        // the empty form, and then retries stop at 3.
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
            return
        }
        // Ids 0x08 and 0x09 are handled alike on every non-control channel. The rest depend on
        // which stored channel id equals ch, and the first matching branch wins, so a channel
        // stored under two roles is handled only under the earlier one.
        when (type) {
            0x08 -> {
                val status = parseStatus(body)
                trace.append("ch${ch}-open-st${status};")
                log("POST-TLS ChannelOpenResponse ch=$ch status=$status")
                // Only status 0 leads to the per-channel setup. Other statuses are only traced and
                // logged.
                if (status == 0) {
                    // VideoSetup carries 3 in field 1, the value of CODEC_H264_BP. The audio
                    // setups send the codec chosen at discovery.
                    if (ch == videoCh.element)       txEncrypted(os, log, seq, session, io, videoCh.element, 0x8000, AaPb.u32(1,3), false, "VideoSetup")
                    else if (ch == inputCh.element) txEncrypted(os, log, seq, session, io, inputCh.element, 0x8002, keyBindingRequestBody(inputKeyCodes.element), false, "KeyBindingRequest keys=${inputKeyCodes.element.size}")
                    else if (ch == sensorCh.element) {
                        // Register sensor types: the advertised ones from a preferred set, else the
                        // first four advertised; with none advertised, a default set.
                        val preferred = listOf(1, 13, 10, 7, 3, 8)
                        // Example: advertised [3, 8, 21] gives [3, 8], in preferred-list order.
                        // Advertised [21, 22, 23, 24, 25] matches none, so the first four are
                        // used.
                        val toReg = if (sensorTypes.element.isNotEmpty()) {
                            preferred.filter { sensorTypes.element.contains(it) }.ifEmpty { sensorTypes.element.take(4) }
                        } else listOf(1, 13, 10)
                        // Sensor type 1 is requested with an interval of 500000; the others with 0.
                        for (st in toReg) {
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
                videoCh.element -> when (type) {
                    // Video config — parse status, ACK window and the accepted config indices.
                    0x8003 -> {
                        // Field 1 = status, field 2 = max unacked, field 3 = config indices (plain or packed).
                        var st = 2
                        // Missing fields keep these defaults: status 2, which starts the stream at
                        // once, and a window of 2.
                        var maxAcked = 2
                        val indices = mutableListOf<Int>()
                        val videoCfgPos = intArrayOf(0)
                        while (videoCfgPos[0] < body.size) {
                            val k = readVarint(body, videoCfgPos).toInt(); val f = k ushr 3; val w = k and 7
                            when {
                                w == 0 -> { val v = readVarint(body, videoCfgPos).toInt(); when (f) { 1 -> st = v; 2 -> maxAcked = v; 3 -> indices.add(v) } }
                                // A packed index run is clamped to the body end instead of
                                // stopping the walk.
                                w == 2 && f == 3 -> { val n = readVarint(body, videoCfgPos).toInt(); val m = minOf(videoCfgPos[0] + n, body.size); while (videoCfgPos[0] < m) indices.add(readVarint(body, videoCfgPos).toInt()) }
                                else -> if (!skipField(body, videoCfgPos, w)) break
                            }
                        }
                        // Pick the video config matching the HU's index set.
                        val (chosenIdx, nh) = selectVideoConfig(videoConfigList.element, indices)
                        videoSpecNh.element = nh   // chosen spec is what the encoder must render
                        // Stored as at least 1. Through beginVideoStream, sendMediaData builds its
                        // threshold from this value as max(4 × value, 12).
                        videoMaxUnacked.set(maxOf(maxAcked, 1))
                        trace.append("vcfg-st${st};")
                        log("POST-TLS Video Config status=$st maxUnacked=${videoMaxUnacked.get()} indices=${indices} chosen=$chosenIdx (${nh.width}x${nh.height} dpi=${nh.dpi})")
                        // Once streaming, later configs still update the spec and the window but
                        // start nothing.
                        if (!videoStreaming.element) {
                            if (st == 1) {
                                // Status 1: remember the chosen index and set a deadline 1.2s out.
                                chosenVideoIdx.element = chosenIdx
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
                        // In this method, vidAcked, vidUnacked and vidLastAckMs reach
                        // sendMediaData as congested, consecutiveQueueHits and
                        // lastCongestionRestartMs. This ACK therefore enables the congestion
                        // check, refreshes its time window, and lowers the sent-frame count by
                        // ackCount, never below 0.
                        vidAcked.set(true); vidLastAckMs.set(android.os.SystemClock.uptimeMillis())
                        vidUnacked.updateAndGet { maxOf(0, it - ackCount) }
                    }
                    // Video focus request.
                    0x8007 -> {
                        // Field 2 = requested focus mode; echoed back in the reply.
                        var focusReq = 1
                        val focusReqPos = IntArray(1)
                        while (focusReqPos[0] < body.size) {
                            val k5 = readVarint(body, focusReqPos).toInt()
                            val fld5 = k5 ushr 3; val w5 = k5 and 7
                            if (w5 == 0) { val v5 = readVarint(body, focusReqPos).toInt(); if (fld5==2) focusReq=v5 }
                            else if (!skipField(body, focusReqPos, w5)) break
                        }
                        // The reply echoes the requested mode in field 1 with field 2 false, and
                        // goes out before the focus state is updated.
                        txEncrypted(os, log, seq, session, io, videoCh.element, 0x8008, AaPb.cat(AaPb.u32(1, focusReq), AaPb.bool(2, false)), false, "VideoFocusReply")
                        // Modes 1 and 3 mean the phone projects.
                        vidHasFocus.element = focusReq == 1 || focusReq == 3
                        if (vidHasFocus.element) {
                            // Bring the encoder up (if needed), re-send the cached codec config and
                            // request a fresh keyframe.
                            startProjectionIfNeeded(encoderNh, videoCh, encoderFactory, videoSpecNh, trace, log, codecConfigBytes, io, videoStreaming, videoBpFrozen, videoTimerNh, videoMaxUnacked, vidAcked, vidUnacked, vidLastAckMs, videoLiveInFlight, videoSendStartNh, videoLastSentNh, touchSeqNh, os, seq, session)
                            // The cached codec config is resent and a key frame requested on every
                            // focus gain, not only when the engine was just created.
                            codecConfigBytes.get()?.let { txEncrypted(os, log, seq, session, io, videoCh.element, 0x0001, it, false, "CodecConfig-focus") }
                            encoderNh.element?.requestKeyFrame()
                        }
                    }
                    // Video focus notification from the HU.
                    0x8008 -> {
                        // Field 1 = focus mode; modes 1 and 3 mean the phone projects.
                        var focus = 1
                        // A notification without field 1 counts as mode 1, so it gains focus.
                        val focusPos = IntArray(1)
                        while (focusPos[0] < body.size) {
                            val k = readVarint(body, focusPos).toInt(); val fld = k ushr 3; val w = k and 7
                            if (w == 0) { val v = readVarint(body, focusPos).toInt(); if (fld == 1) focus = v } else if (!skipField(body, focusPos, w)) break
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
                        // Field 3 is passed to wireAudioSink as cfgIdx, which the audio start
                        // message sends as field 2. When missing, it is 0.
                        val audioCfgPos = IntArray(1)
                        var confMaxAcked = 4
                        while (audioCfgPos[0] < body.size) {
                            val k=readVarint(body,audioCfgPos).toInt(); val f=k ushr 3; val w=k and 7
                            if (w==0){ val v=readVarint(body,audioCfgPos).toInt(); if(f==2) confMaxAcked=v; if(f==3) numBufs=v }
                            else if(!skipField(body,audioCfgPos,w)) break
                        }
                        // Stored as at least 1. wireAudioSink hands it to sendAudioPcm, whose drop
                        // threshold becomes max(3 × value, 8).
                        audioMaxUnacked.set(maxOf(confMaxAcked, 1))
                        trace.append("acfg-ok;")
                        // Only codecs 1 and 2 get an audio sink.
                        if (mediaAudioCodec.element != 1 && mediaAudioCodec.element != 2) return
                        // Only the first audio config builds the sink; later ones still update the
                        // window.
                        wireAudioSink(audioSinkNh, log, audioFramesNh, audUnacked, os, seq, session, io, audioMaxUnacked, audAcked, audLastAckMs, mediaAudioCh.element, mediaAudioSpec.element, numBufs, mediaAudioCodec.element)
                    }
                    0x8004 -> {
                        // Media ACK — HU consumed audio buffers; opens the audio TX window.
                        val ackCount = parseMediaAckCount(body)
                        // audAcked, audUnacked and audLastAckMs reach sendAudioPcm through
                        // wireAudioSink as encoderRestartPending, consecutiveQueueHits and
                        // lastCongestionRestartMs. This ACK therefore enables the drop check,
                        // refreshes its time window and lowers the count, never below 0.
                        audAcked.set(true); audLastAckMs.set(android.os.SystemClock.uptimeMillis())
                        audUnacked.updateAndGet { maxOf(0, it - ackCount) }
                    }
                    else -> {}
                }
                speechCh.element -> when (type) {
                    // Speech channel configs are only traced; no sink is built for them here.
                    0x8003 -> trace.append("scfg-ok;")
                    else -> {}
                }
                sensorCh.element -> when (type) {
                    0x8002 -> trace.append("sens-ok;")
                    // The current state is the merge base, so fields missing from this event keep
                    // their values.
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
                        // Key, rotary and touch data are all parsed from the same body, and each
                        // parser picks its own fields, so one message can carry several kinds.
                        // Without an engine the events are parsed and then dropped.
                        for (ke in parseKeyEvents(body)) {
                            encoderNh.element?.dispatchKey(ke.keycode, ke.down)
                        }
                        // Rotary relative events → focus movement: delta>0 = 261, delta<0 = 260.
                        for (re in parseRelativeEvents(body)) {
                            if (re.delta != 0) {
                                log("POST-TLS rotary code=${re.keycode} delta=${re.delta}")
                                val directional = if (re.delta > 0) 261 else 260
                                // The step count is abs(delta). For example, delta -3 moves 3
                                // steps with code 260.
                                encoderNh.element?.moveFocus(directional, abs(re.delta))
                            }
                        }
                        // Each accepted report raises touchSeqNh, which reaches PerfStats.touches
                        // through sendMediaData.
                        parseTouchReport(body)?.let { (action, pts, actionIdx) ->
                            touchSeqNh.incrementAndGet()
                            // touch.x/.y are in HU touch coords; map them to the phone surface.
                            val primary = pts.getOrNull(actionIdx) ?: pts.first()
                            // Scale HU coords → phone surface coords, if the touch spec is known and sane.
                            val phoneX: Float
                            val phoneY: Float
                            val tx = touchSpecNh.element
                            // Points up to 5% outside the touch surface are still scaled; points
                            // farther out are passed through raw.
                            if (tx != null && tx.width > 0 && tx.height > 0 && primary.x <= tx.width * 1.05f && primary.y <= tx.height * 1.05f) {
                                // Content area = chosen video size minus margins, offset by half the margins.
                                val cw = maxOf(videoSpecNh.element.width - videoSpecNh.element.widthMargin, 1)
                                // The local ch here shadows the channel parameter. Example: touch
                                // spec 800x480 and video 1280x720 with height margin 80 give cw =
                                // 1280 and ch = 640, so (400, 240) maps to (0 + 640, 40 + 320) =
                                // (640, 360).
                                val ch = maxOf(videoSpecNh.element.height - videoSpecNh.element.heightMargin, 1)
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
                                5 -> 0
                                6 -> 1
                                else -> 2  // MOVE
                            }
                            // A pointer event before any DOWN has no stored down time, so the
                            // current time is used for both times.
                            encoderNh.element?.injectTouch(phoneX, phoneY, newAction, touchDownAtMs.element.takeIf{it>0} ?: android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis())
                        }
                    }
                    else -> {}
                }
                else -> {}
            }
        }
    }


    /* ── Frames and the RX reassembler ─────────────────────────────── */

    data class EncryptedFrame(val bytes: ByteArray)

    /** Direction + bytes of a decoded frame. */
    data class DecodedFrame(val toPhone: Boolean, val bytes: ByteArray) {
      /**
       * Arrays compare by content, so two frames with equal bytes are equal and hash alike.
       */
      override fun equals(other: Any?): Boolean =
        other is DecodedFrame && toPhone == other.toPhone && bytes.contentEquals(other.bytes)
      override fun hashCode(): Int = 31 * toPhone.hashCode() + bytes.contentHashCode()
    }

    /** Audio format spec. */
    data class AudioSpec(val sampleRate: Int = 48000, val bits: Int = 16, val channels: Int = 2)

    /** GPS fix reported by the car. */
    data class CarLocation(
      val lat: Double,
      val lon: Double,
      val accuracyM: Float? = null,
      val speedMps: Float? = null,
      val bearingDeg: Float? = null,
      val altitudeM: Double? = null,
      val receivedAtMs: Long = System.currentTimeMillis(),
    )

    /**
     * RX reassembler for post-TLS messages. Keeps a pending buffer per channel
     * id; frames carry 4-byte headers, or 8-byte headers on a FIRST-only
     * fragment. Frames flagged as encrypted are passed through [decrypt]. Each
     * complete message is delivered as a [ReassembledMsg] to the `onMessage`
     * callback of [process].
     */
    class AapRxReassembler(
      private val decrypt: (ByteArray) -> ByteArray,
      private val log: (String) -> Unit = {},
    ) {
      // Holds one partial message per channel id. A new first fragment replaces it, and a
      // single-record message on that channel discards it.
      private val pendingByChannel = HashMap<Int, ByteArrayOutputStream>()

      /** Parses as many whole frames from [buf] as possible and returns the number of bytes consumed. */
      @Throws(IOException::class)
      fun process(buf: ByteArray, via: String = "aap", onMessage: (ReassembledMsg) -> Unit): Int {
        var off = 0
        // Header layout: byte 0 channel, byte 1 flags, bytes 2-3 big-endian encrypted length.
        // Example: 03 0B 00 10 is channel 3, encrypted, first and last, 16 bytes.
        while (off + 4 <= buf.size) {
          val ch = buf[off].toInt() and 0xFF
          val flags = buf[off + 1].toInt() and 0xFF
          val encLen = ((buf[off + 2].toInt() and 0xFF) shl 8) or (buf[off + 3].toInt() and 0xFF)
          val isFirst = flags and 0x01 != 0
          val isLast = flags and 0x02 != 0
          // A fragment that is first but not last has 4 more header bytes holding the total
          // length. This parser skips them without reading.
          val hdrLen = if (isFirst && !isLast) 8 else 4
          if (encLen < 0 || encLen > 1_000_000) break
          // An incomplete frame ends the pass, and the returned offset tells the caller which
          // bytes to keep.
          if (buf.size - off < hdrLen + encLen) break

          var ct = if (encLen > 0) buf.copyOfRange(off + hdrLen, off + hdrLen + encLen) else ByteArray(0)
          // Only records with flag 0x08 are decrypted; others are used as they are. A failed
          // decrypt drops that record and moves on to the next one.
          if (flags and 0x08 != 0) {
            try {
              ct = decrypt(ct)
            } catch (e: Exception) {
              log("POST-TLS $via decrypt fail ch=$ch ${e.message}")
              off += hdrLen + encLen
              continue
            }
          }
          val complete: ByteArray? = when {
            isFirst && isLast -> {
              pendingByChannel.remove(ch)
              ct
            }
            isFirst && !isLast -> {
              val stream = ByteArrayOutputStream(maxOf(ct.size * 2, 16384))
              stream.write(ct)
              pendingByChannel[ch] = stream
              null
            }
            // Reached only for a last fragment, since both first-fragment cases are handled above.
            isFirst || isLast -> {
              // Last fragment: without a pending buffer the fragment itself is delivered.
              val stream = pendingByChannel.remove(ch)
              if (stream != null) {
                stream.write(ct)
                stream.toByteArray()
              } else ct
            }
            else -> {
              // Middle fragments are dropped once the pending buffer reaches its cap.
              val stream = pendingByChannel[ch]
              // Even after the cap stops middle fragments, the last fragment is still appended and
              // the shortened message delivered.
              if (stream != null && stream.size() < 512_000) {
                stream.write(ct)
              }
              null
            }
          }
          // A message under 2 bytes carries no id and is dropped. The id is big-endian, and a
          // message of exactly 2 bytes gets an empty body.
          if (complete != null && complete.size >= 2) {
            val msgId = ((complete[0].toInt() and 0xFF) shl 8) or (complete[1].toInt() and 0xFF)
            val body = if (complete.size > 2) complete.copyOfRange(2, complete.size) else ByteArray(0)
            onMessage(ReassembledMsg(ch, flags, msgId, body))
          }
          off += hdrLen + encLen
        }
        // The end of the last whole frame, or 0 when none was complete.
        return off
      }

      /** Drop all per-channel reassembly state. */
      fun clear() = pendingByChannel.clear()
    }

    /** Descriptor of one channel. */
    data class ChanInfo(
        val id: Int,
        val kind: String,
        val videoSpecs: List<VideoSpec> = emptyList(),
        val touchSpec: TouchSpec? = null,
        val keys: List<Int> = emptyList(),
        val codecType: Int = 0,
        val audioType: Int = 0,            // >0 marks an audio stream
        val audioSpecs: List<AudioSpec> = emptyList(),
        val sensorTypes: List<Int> = emptyList(),
        val btAddress: String = "",
        val btPairingMethods: List<Int> = emptyList(),
    ) {
        /**
         * The first listed spec serves as the primary one. handleMsg uses it until a video config
         * picks another.
         */
        val videoSpec: VideoSpec? get() = videoSpecs.firstOrNull()
        /**
         * handleMsg falls back to 48 kHz, 16 bit, 2 ch when audioSpec is null. A channel with
         * video specs is never an audio sink, while codec type 3 alone is enough for a video sink.
         */
        val audioSpec: AudioSpec? get() = audioSpecs.firstOrNull()

        /** True if this channel carries video */
        val isVideoSink: Boolean get() = kind == "av" && (videoSpecs.isNotEmpty() || codecType == 3)

        /** True if this channel carries audio */
        val isAudioSink: Boolean get() = kind == "av" && videoSpecs.isEmpty() && (
            audioType > 0 || audioSpecs.isNotEmpty() ||
            codecType == 1 || codecType == 2
        )
    }

    data class KeyEvt(val keycode: Int, val down: Boolean)

    /**
     * Filled by sendMediaData once per window: fps, skipped frames, the frame counter after the
     * latest send, mean frame size and the touch counter.
     */
    data class PerfStats(
        val videoFps: Int = 0,
        val videoDrops: Long = 0,
        val videoUnacked: Int = 0,
        val avgFrameBytes: Int = 0,
        val touches: Long = 0,
    )

    /** A message put back together from its fragments. */
    data class ReassembledMsg(
        val channel: Int,
        val flags: Int,
        val msgId: Int,
        val body: ByteArray,
    ) {
        /**
         * Body compared by content. flags are those of the record that completed the message.
         */
        override fun equals(other: Any?): Boolean =
            other is ReassembledMsg && channel == other.channel && flags == other.flags &&
                msgId == other.msgId && body.contentEquals(other.body)
        override fun hashCode(): Int =
            ((31 * channel + flags) * 31 + msgId) * 31 + body.contentHashCode()
    }
    /**
     * Media sink fields of a parsed channel.
     */
    private data class ParsedMediaSink(
        val codecType: Int,
        val audioType: Int,
        val videoSpecs: List<VideoSpec>,
        val audioSpecs: List<AudioSpec>,
    )

    /**
     * These defaults, 1920x720 at 30 fps and 160 dpi, apply before any video config is chosen and
     * when selectVideoConfig gets no specs.
     */
    data class VideoSpec(
        val width: Int = 1920,
        val height: Int = 720,
        val fps: Int = 30,
        val dpi: Int = 160,
        val widthMargin: Int = 0,
        val heightMargin: Int = 0,
    )

    /** Touchscreen surface size. */
    data class TouchSpec(val width: Int, val height: Int)

    /** A touch pointer: coordinates plus pointer id. */
    private data class TouchPtr(val x: Float, val y: Float, val id: Int)

    /** A relative event: keycode plus delta. */
    data class RelEvt(val keycode: Int, val delta: Int)

    /**
     * discovery is true once a discovery request was sent. notes is the trace of short tokens,
     * such as sd-req and open entries, collected during the session.
     */
    data class Result(
        val discovery: Boolean,
        val videoChannel: Int,
        val rxFrames: Int,
        val notes: String,
    )
}
