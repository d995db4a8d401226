package com.lordavex.drive.wire

import java.io.ByteArrayOutputStream

// Parsers that read input, channel, key, relative-event and touch-report messages
// from protobuf bytes, plus the video selection and key-binding request helpers.
class AaPostTls {

    /**
     * Accepts field 1 both unpacked (one varint per tag) and packed (a length-prefixed run of
     * varints), so keys are read in either encoding. On a malformed field it stops and returns the
     * keys read so far.
     */
    private fun parseInputKeys(sub: ByteArray): List<Int> {
        val out = ArrayList<Int>()
        val p = intArrayOf(0)
        while (p[0] < sub.size) {
            val tag = readVarint(sub, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (f == 1 && wire == 0) { out += readVarint(sub, p).toInt(); continue }
            if (f == 1 && wire == 2) { // packed
                val n = readVarint(sub, p).toInt(); val end = p[0] + n
                // A negative length or one running past the buffer ends parsing rather than
                // reading out of range.
                if (n < 0 || end > sub.size) break
                // Only the assignment loops. The trailing continue belongs to the packed branch
                // and resumes the outer tag loop, skipping skipField.
                while (p[0] < end) out += readVarint(sub, p).toInt(); continue
            }
            if (!skipField(sub, p, wire)) break
        }
        return out
    }

    // ---- sub-message extraction ----
    private fun sub(buf: ByteArray, field: Int): List<ByteArray> {
        val out = ArrayList<ByteArray>(); val p = intArrayOf(0)
        while (p[0] < buf.size) {
            val tag = readVarint(buf, p).toInt(); val wire = tag and 7
            if (wire == 2) {
                val n = readVarint(buf, p).toInt()
                if (n < 0 || p[0] + n > buf.size) break
                if (tag ushr 3 == field) out += buf.copyOfRange(p[0], p[0] + n)
                p[0] += n
            } else if (!skipField(buf, p, wire)) break
        }
        return out
    }

    // ---- Channels ----
    private fun parseInputTouchScreen(sub: ByteArray): TouchSpec? {
        // Fields 2 and 3 both hold touchscreen entries. A usable field-2 entry is returned at
        // once, while the first usable field-3 entry is kept as the fallback. For example, field 3
        // 800x480 followed by field 2 1280x720 returns 1280x720.
        var real: TouchSpec? = null
        val p = intArrayOf(0)
        while (p[0] < sub.size) {
            val tag = readVarint(sub, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(sub, p, wire)) break; continue }
            val n = readVarint(sub, p).toInt()
            if (n < 0 || p[0] + n > sub.size) break
            val t = sub.copyOfRange(p[0], p[0] + n); p[0] += n
            if (f != 2 && f != 3) continue
            var w = 0; var h = 0; var synth = 0
            val tp = intArrayOf(0)
            while (tp[0] < t.size) {
                val tg = readVarint(t, tp).toInt(); val ff = tg ushr 3; val wr = tg and 7
                if (wr == 0) { val v = readVarint(t, tp).toInt()
                    when (ff) { 1 -> w = v; 2 -> h = v; 4 -> synth = if (v != 0) 1 else 0 }
                } else if (!skipField(t, tp, wr)) break
            }
            // Entries flagged synthetic (field 4 non-zero) or lacking a positive width and height
            // are ignored.
            if (synth != 0 || w <= 0 || h <= 0) continue
            if (f == 2) return TouchSpec(w, h) // a field-2 touchscreen wins
            if (real == null) real = TouchSpec(w, h)
        }
        return real
    }

    /**
     * Only field-1 entries are services. Entries without a non-negative id are dropped, so the
     * result may be shorter than the number of entries.
     */
    fun parseChannels(body: ByteArray): List<ChanInfo> {
        val out = ArrayList<ChanInfo>(); val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire == 2) {
                val n = readVarint(body, p).toInt()
                if (n < 0 || p[0] + n > body.size) break
                val emb = body.copyOfRange(p[0], p[0] + n); p[0] += n
                if (f == 1) parseService(emb)?.let { out += it }
            } else if (!skipField(body, p, wire)) break
        }
        return out
    }

    private fun parseService(emb: ByteArray): ChanInfo? {
        // kind is set by the last recognised length-delimited field, so a later one overrides an
        // earlier one. Unknown field numbers leave it at "unk". A field-4 input block feeds both
        // the touch parser and the key parser.
        var id = -1; var kind = "unk"; var touch: TouchSpec? = null; var codec = 0
        var audioType = 0
        var videoSpecs: List<VideoSpec> = emptyList(); var keyCodes: List<Int> = emptyList()
        var audioSpecs: List<AudioSpec> = emptyList(); var sensorTypes: List<Int> = emptyList()
        var bluetoothAddress = ""; var bluetoothPairingMethods: List<Int> = emptyList()
        val p = intArrayOf(0)
        while (p[0] < emb.size) {
            val tag = readVarint(emb, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire == 0) { val v = readVarint(emb, p).toInt(); if (f == 1) id = v; continue }
            if (wire != 2) { if (!skipField(emb, p, wire)) break; continue }
            val n = readVarint(emb, p).toInt()
            if (n < 0 || p[0] + n > emb.size) break
            val sub = emb.copyOfRange(p[0], p[0] + n); p[0] += n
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
        // A service whose field 1 never appeared (id stays -1) yields null.
        return if (id >= 0) ChanInfo(id, kind, videoSpecs, touch, keyCodes, codec, audioType,
            audioSpecs, sensorTypes, bluetoothAddress, bluetoothPairingMethods) else null
    }

    /**
     * Repeated fields 3 and 4 are appended in wire order, which keeps list positions aligned with
     * the sender's indices. A repeated scalar keeps its last value.
     */
    private fun parseMediaSink(sub: ByteArray): ParsedMediaSink {
        var codecType = 0
        var audioType = 0
        val videoSpecs = mutableListOf<VideoSpec>()
        val audioSpecs = mutableListOf<AudioSpec>()
        val p = intArrayOf(0)
        while (p[0] < sub.size) {
            val tag = readVarint(sub, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire == 0) {
                val v = readVarint(sub, p).toInt()
                if (f == 1) codecType = v
                if (f == 2) audioType = v
                continue
            }
            if (wire != 2) { if (!skipField(sub, p, wire)) break; continue }
            val n = readVarint(sub, p).toInt()
            if (n < 0 || p[0] + n > sub.size) break
            val value = sub.copyOfRange(p[0], p[0] + n); p[0] += n
            when (f) {
                3 -> audioSpecs += parseAudioConfig(value)
                4 -> videoSpecs += parseVideoConfig(value)
            }
        }
        return ParsedMediaSink(codecType, audioType, videoSpecs, audioSpecs)
    }

    /**
     * indices name positions in specs. An empty list means every spec, and out-of-range indices
     * are dropped. The returned index is the original position, not the position among candidates.
     */
    fun selectVideoConfig(specs: List<VideoSpec>, indices: List<Int>): Pair<Int, VideoSpec> {
        // With no specs, a default VideoSpec is paired with the first requested index, or 0.
        if (specs.isEmpty()) return Pair(indices.firstOrNull() ?: 0, VideoSpec())
        val indexes = if (indices.isEmpty()) specs.indices.toList() else indices
        val candidates = indexes.mapNotNull { index -> specs.getOrNull(index)?.let { index to it } }
        // Only specs whose long side is at most 1920 and short side at most 1080
        // are accepted; among those the largest pixel area wins.
        val accepted = candidates.filter { (_, spec) ->
            maxOf(spec.width, spec.height) <= 1920 && minOf(spec.width, spec.height) <= 1080
        }
        // The Long product avoids Int overflow on large dimensions. For example, 1280x720,
        // 1920x1080 and 2560x1440 pick 1920x1080 (2,073,600 pixels). If none is accepted, the
        // first candidate is used. If no index was valid, position 0 is used.
        return accepted.maxByOrNull { (_, spec) -> spec.width.toLong() * spec.height }
            ?: candidates.firstOrNull()
            ?: Pair(0, specs.first())
    }

    fun keyBindingRequestBody(keycodes: List<Int>): ByteArray {
        // An empty request falls back to this fixed list.
        val codes = keycodes.ifEmpty { listOf(3,4,19,20,21,22,23,66,0x55,87,88,0x104,0x105) }
        val b = ByteArrayOutputStream()
        // distinct() keeps first-occurrence order, so each code is written once.
        for (k in codes.distinct()) b.write(AaPb.u32(1, k)) // field1 key_codes
        return b.toByteArray()
    }

    /**
     * Only field-4 messages are read. Each key_event without a keycode is dropped, and "down"
     * defaults to false when absent.
     */
    fun parseKeyEvents(body: ByteArray): List<KeyEvt> {
        val out = ArrayList<KeyEvt>(); val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(body, p, wire)) break; continue }
            val n = readVarint(body, p).toInt()
            if (n < 0 || p[0] + n > body.size) break
            val msg = body.copyOfRange(p[0], p[0] + n); p[0] += n
            if (f == 4) { // inject_key_event: field1 key_event (repeated)
                val q = intArrayOf(0)
                while (q[0] < msg.size) {
                    val t2 = readVarint(msg, q).toInt(); val f2 = t2 ushr 3; val w2 = t2 and 7
                    if (w2 != 2) { if (!skipField(msg, q, w2)) break; continue }
                    val n2 = readVarint(msg, q).toInt()
                    if (n2 < 0 || q[0] + n2 > msg.size) break
                    val ke = msg.copyOfRange(q[0], q[0] + n2); q[0] += n2
                    if (f2 == 1) { // key_event: field1 keycode, field2 down
                        val r = intArrayOf(0); var kc = -1; var dn = false
                        while (r[0] < ke.size) {
                            val t3 = readVarint(ke, r).toInt(); val f3 = t3 ushr 3; val w3 = t3 and 7
                            if (w3 != 0) { if (!skipField(ke, r, w3)) break; continue }
                            val v = readVarint(ke, r).toInt()
                            if (f3 == 1) kc = v else if (f3 == 2) dn = v != 0
                        }
                        if (kc >= 0) out += KeyEvt(kc, dn)
                    }
                }
            }
        }
        return out
    }

    /**
     * Only field-6 messages are read. Events with zero or absent delta are dropped, and the type
     * defaults to 0.
     */
    fun parseRelativeEvents(body: ByteArray): List<RelEvt> {
        val out = ArrayList<RelEvt>(); val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(body, p, wire)) break; continue }
            val n = readVarint(body, p).toInt()
            if (n < 0 || p[0] + n > body.size) break
            val msg = body.copyOfRange(p[0], p[0] + n); p[0] += n
            if (f == 6) { // relative_event_indication: field1 data (repeated)
                val q = intArrayOf(0)
                while (q[0] < msg.size) {
                    val t2 = readVarint(msg, q).toInt(); val f2 = t2 ushr 3; val w2 = t2 and 7
                    if (w2 != 2) { if (!skipField(msg, q, w2)) break; continue }
                    val n2 = readVarint(msg, q).toInt()
                    if (n2 < 0 || q[0] + n2 > msg.size) break
                    val re = msg.copyOfRange(q[0], q[0] + n2); q[0] += n2
                    if (f2 == 1) { // RelativeEvent: field1 type, field2 delta
                        val r = intArrayOf(0); var delta = 0; var type = 0
                        while (r[0] < re.size) {
                            val t3 = readVarint(re, r).toInt(); val f3 = t3 ushr 3; val w3 = t3 and 7
                            if (w3 != 0) { if (!skipField(re, r, w3)) break; continue }
                            val v = readVarint(re, r).toInt()
                            if (f3 == 1) type = v else if (f3 == 2) delta = v
                        }
                        if (delta != 0) out += RelEvt(type, delta)
                    }
                }
            }
        }
        return out
    }

    /**
     * If field 3 repeats, the last one is used. The result is (field 3 id, pointers, field 2
     * timestamp). It is null when there is no report, no id, or no pointer.
     */
    private fun parseTouchReport(body: ByteArray): Triple<Int, List<TouchPtr>, Int>? {
        var report: ByteArray? = null; val p = intArrayOf(0)
        while (p[0] < body.size) {
            val tag = readVarint(body, p).toInt(); val f = tag ushr 3; val wire = tag and 7
            if (wire != 2) { if (!skipField(body, p, wire)) break; continue }
            val n = readVarint(body, p).toInt()
            if (n < 0 || p[0] + n > body.size) break
            if (f == 3) report = body.copyOfRange(p[0], p[0] + n)
            p[0] += n
        }
        val r = report ?: return null
        var id = -1; var ts = 0; val ptrs = ArrayList<TouchPtr>(); val q = intArrayOf(0)
        while (q[0] < r.size) {
            val t = readVarint(r, q).toInt(); val f = t ushr 3; val wire = t and 7
            if (wire == 0) { val v = readVarint(r, q).toInt(); if (f == 2) ts = v; if (f == 3) id = v }
            else if (wire == 2) {
                val n = readVarint(r, q).toInt()
                if (n < 0 || q[0] + n > r.size) break
                val t2 = r.copyOfRange(q[0], q[0] + n); q[0] += n
                if (f == 1) { // Pointer
                    // Missing coordinates or pointer id default to 0.
                    var x = 0f; var y = 0f; var pid = 0
                    val pp = intArrayOf(0)
                    while (pp[0] < t2.size) {
                        val tg = readVarint(t2, pp).toInt(); val ff = tg ushr 3; val wr = tg and 7
                        if (wr == 0) { val v = readVarint(t2, pp).toInt()
                            when (ff) { 1 -> x = v.toFloat(); 2 -> y = v.toFloat(); 3 -> pid = v } }
                        else if (!skipField(t2, pp, wr)) break
                    }
                    ptrs += TouchPtr(x, y, pid)
                }
            } else if (!skipField(r, q, wire)) break
        }
        return if (id >= 0 && ptrs.isNotEmpty()) Triple(id, ptrs, ts) else null
    }
}
