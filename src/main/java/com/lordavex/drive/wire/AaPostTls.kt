package com.lordavex.drive.wire

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AaPostTls {

    /* ── Control message type ids (channel 0) ───────────────────────────── */
    const val MSG_SERVICE_DISCOVERY_REQUEST  = 0x0005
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
    const val BT_PAIRING_RESPONSE = 0x8002
    const val BT_AUTH_DATA        = 0x8003
    const val BT_AUTH_RESULT      = 0x8004

    /* ── Channel ids ────────────────────────────────────────────────────── */
    const val CH_CONTROL = 0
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
    const val MEDIA_DATA                   = 0x0000
    const val MEDIA_VIDEO_FOCUS_REQUEST    = 0x8007
    const val MEDIA_VIDEO_FOCUS_NOTIFICATION = 0x8008

    /* ── Media codec config messages ────────────────────────────────────── */
    const val MEDIA_CODEC_CONFIG           = 0x0001
    const val MEDIA_UI_CONFIG_REQUEST      = 0x8009
    const val MEDIA_UI_CONFIG_REPLY        = 0x800A

    /* ── Status and audio enum values ───────────────────────────────────── */
    const val STATUS_OK                    = 0
    const val AUDIO_STREAM_SPEECH          = 1
    const val AUDIO_STREAM_SYSTEM          = 2
    const val AUDIO_STREAM_MEDIA           = 3
    const val AUDIO_FOCUS_RELEASE              = 4
    const val AUDIO_FOCUS_GAIN                 = 1
    const val AUDIO_FOCUS_GAIN_TRANSIENT       = 2

    /**
     * Only this object writes the state; outside code gets the read-only carSensors view.
     */
    private val _carSensors = MutableStateFlow(CarSensorState())
    val carSensors: StateFlow<CarSensorState> = _carSensors

    private val _perfStats = MutableStateFlow(PerfStats())
    val perfStats: StateFlow<PerfStats> = _perfStats

    /**
     * Field 1 set to 0, the STATUS_OK value.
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
     * Channel id goes in field 2, the same field parseChannelId reads.
     */
    fun channelOpenRequestBody(channelId: Int, priority: Int = 0): ByteArray = AaPb.cat(
        AaPb.u32(1, priority),                    // field 1, varint
        AaPb.u32(2, channelId),                   // field 2, varint
    )

    fun sensorStartRequestBody(
        sensorType: Int,
        minUpdatePeriodMs: Long = 0,
    ): ByteArray = AaPb.cat(
        AaPb.u32(1, sensorType),                  // field 1, varint
        AaPb.u32(2, minUpdatePeriodMs.toInt()),   // field 2, varint
    )

    fun btPairingResponseBody(status: Int = STATUS_OK, alreadyPaired: Boolean = true): ByteArray =
        AaPb.cat(
            AaPb.u32(1, status),                  // field 1 BluetoothPairingStatus
            AaPb.bool(2, alreadyPaired),          // field 2 bool
        )

    // Minimal protobuf walker for extracting a single varint field by tag.
    private fun readVarint(buf: ByteArray, pos: IntArray): Long {
        // Stops at the end of the buffer even when the last byte still has its continuation bit
        // set, so a truncated varint returns the bits read so far and leaves pos at buf.size,
        // which ends every caller's loop.
        var v = 0L; var shift = 0; var i = pos[0]
        while (i < buf.size) {
            val b = buf[i++].toInt() and 0xFF
            v = v or ((b and 0x7F).toLong() shl shift)
            if ((b and 0x80) == 0) break
            shift += 7
        }
        pos[0] = i; return v
    }

    /**
     * Returns false for wire types 3, 4, 6 and 7 and for any skip that lands past the end; callers
     * then stop scanning and keep what they already parsed.
     */
    private fun skipField(buf: ByteArray, pos: IntArray, wire: Int): Boolean = when (wire) {
        0    -> { readVarint(buf, pos); true }
        1    -> { pos[0] += 8; true }
        5    -> { pos[0] += 4; true }
        2    -> {
            val len = readVarint(buf, pos).toInt()
            // A varint length above Int.MAX_VALUE turns negative after toInt(), so the len < 0
            // test rejects it as well as a short buffer.
            if (len < 0 || pos[0] + len > buf.size) false
            else { pos[0] += len; true }
        }
        else -> false
    }.let { ok -> ok && pos[0] <= buf.size }

    // Returns the first varint value of field 1, or -1 if not found.
    fun parseStatus(body: ByteArray): Int {
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            val hdr = readVarint(body, pos).toInt()
            // The tag is field number shifted left by 3 plus the wire type, e.g. 0x08 is field 1
            // varint and 0x1A is field 3 length-delimited.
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
        // Enum values not listed here, including 1, fall back to 800×480.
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
        // fps is always 30. Margins are capped so at least 100 pixels remain, e.g. at most 700 for
        // a width of 800.
        return VideoSpec(w, h, fps = 30, dpi = densityDpi.coerceIn(120, 480),
                         marginW = marginW.coerceIn(0, w - 100),
                         marginH = marginH.coerceIn(0, h - 100))
    }

    // Parse an audio config: f1 sample rate, f2 bit depth, f3 channel count.
    // Out-of-range values keep the 48 kHz / 16 bit / 2 ch defaults.
    private fun parseAudioConfig(ac: ByteArray): AudioSpec {
        val pos = intArrayOf(0)
        var sampleRate = 48000
        var bits = 16
        var channels = 2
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
        // Keeps the first occurrence of each type, in payload order.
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
                    // A bad address length ends the parse; methods read before it are kept.
                    if (len >= 0 && pos[0] + len <= payload.size) {
                        addr = String(payload, pos[0], len, Charsets.UTF_8)
                        pos[0] += len
                    } else break
                }
                f == 2 && w == 0 -> methods += readVarint(payload, pos).toInt()
                f == 2 && w == 2 -> {  // packed form
                    val len = readVarint(payload, pos).toInt()
                    // A packed length past the end is clamped, so a truncated list yields the
                    // entries that are present.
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

    /** Subset of AA LocationData. All geodetic fields are scaled ints on
     *  the wire; we keep the SI scaling here so the rest of the app works
     *  in degrees / metres / m/s. */
    data class CarLocation(
        val latDeg: Double,
        val lngDeg: Double,
        val accuracyM: Float?,        // null when not reported
        val speedMps: Float?,
        val bearingDeg: Float?,       // 0..360
        val altitudeM: Double?,       // metres
        val ts: Long,
    )

    /** Decode a SensorEvent body. Only the fields we care about (NightMode,
     *  ParkingBrake, DrivingStatus, speed, LocationData) are surfaced;
     *  everything else is ignored. Defaults to the current sensor state. */
    fun parseSensorEvent(body: ByteArray, prev: CarSensorState = _carSensors.value): CarSensorState {
        var nm = prev.nightMode
        var pb = prev.parkingBrake
        var ds = prev.drivingStatus
        var speed = prev.speedMps
        var loc   = prev.location
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            val hdr = readVarint(body, pos).toInt()
            val f = hdr ushr 3; val w = hdr and 7
            // Only length-delimited fields are read at this level; top-level varints are skipped.
            if (w == 2) {
                val len = readVarint(body, pos).toInt()
                if (len < 0 || pos[0] + len > body.size) break
                val sub = body.copyOfRange(pos[0], pos[0] + len)
                pos[0] += len
                // These field numbers match the SENSOR_* type values, e.g. 3 is speed and 13 is
                // driving status.
                when (f) {
                    1 -> parseLocationData(sub)?.let { parsed ->
                        // Adopt the fix's speed when present.
                        if (parsed.speedMps != null) speed = parsed.speedMps
                        loc = parsed
                    }
                    // For example, 13890 mm/s gives 13.89 m/s; negative values become 0.
                    3 -> parseFirstVarintField1(sub)?.let { speed = (it / 1000f).coerceAtLeast(0f) } // mm/s
                    7 -> parseFirstVarintField1(sub)?.let { pb = it != 0 }
                    10 -> parseFirstVarintField1(sub)?.let { nm = it != 0 }
                    13 -> parseFirstVarintField1(sub)?.let { ds = it }
                }
            } else if (!skipField(body, pos, w)) break
        }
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
        // Both lat and lng must be present, or the whole fix is dropped.
        val latV = lat ?: return null
        val lngDeg = (lng ?: return null) / 1e7
        // For example, 515000000 gives 51.5 degrees.
        val latDeg = latV / 1e7
        // Reject out-of-range values and (0,0) placeholder fixes.
        if (latDeg < -90.0 || latDeg > 90.0 ||
            lngDeg < -180.0 || lngDeg > 180.0) return null
        // About 1e-5 degrees on both axes counts as the (0,0) placeholder.
        if (kotlin.math.abs(latDeg) < 1e-5 && kotlin.math.abs(lngDeg) < 1e-5) return null
        return CarLocation(
            latDeg    = latDeg,
            lngDeg    = lngDeg,
            accuracyM = accuracy?.takeIf { it > 0 }?.let { it / 1000f },   // mm → m
            speedMps  = speed?.takeIf { it >= 0 }?.let { it / 1000f },     // mm/s → m/s
            bearingDeg = bearing?.let {
                // Large values are ×1e6, 0..360 are plain degrees,
                // anything else is ×1e3.
                val deg = when {
                    // For example, 90000000 gives 90.0, 270 stays 270.0 and 45000 gives 45.0. A
                    // value of exactly 360000 falls in the ×1e3 branch, giving 360, which the wrap
                    // below turns into 0.
                    kotlin.math.abs(it) > 360_000 -> it / 1e6f
                    it in 0..360                  -> it.toFloat()
                    else                          -> it / 1e3f
                }
                ((deg % 360f) + 360f) % 360f
            },
            altitudeM = altitude?.let { it / 100.0 },
            ts        = System.currentTimeMillis(),
        )
    }

    /** Pull the first field-1 varint out of a small sub-message. Used for
     *  car-side state values which are all wrapped as `field N {varint}`.
     */
    private fun parseFirstVarintField1(msg: ByteArray): Int? {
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
                // The last field 2 wins. When it is missing, zero or negative the result is 1,
                // e.g. an empty body counts as one ACK.
                if (f == 2) count = v
            } else if (!skipField(body, pos, w)) break
        }
        return count.coerceAtLeast(1)
    }

    data class PerfStats(
        val fps: Int = 0,
        val videoBytesTotal: Long = 0,
        val inflightAcks: Int = 0,
        val ackRatePerSecond: Int = 0,
        val uptimeMs: Long = 0,
    )

}
