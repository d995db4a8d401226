/*
 * Encodes and decodes the wireless link's framed control messages: a 4-byte big-endian header
 * holding payload length and message id, followed by a protobuf payload built or parsed by hand.
 * Senders build a payload with an encode function (through AaPb) and pass it with an id to
 * writeFrame. Receivers call readFrame on a blocking stream, switch on Frame.msgId and hand the
 * payload to the matching parse function. The parsers share one cursor, a one-element IntArray,
 * which readVarint, readString and skipField all advance in place. A parser stops at a truncated
 * string or an unskippable field and returns the fields read so far, with defaults for the rest.
 */
package com.lordavex.drive.wire

import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Wireless-AA 控制帧 + WifiStartRequest 等 protobuf 的手工编解码。
 */
object WirelessAaProto {

    const val DEFAULT_TCP_PORT = 5277

    // ───── message id ─────
    const val MSG_WIFI_START_REQUEST  = 0x0001
    const val MSG_WIFI_INFO_REQUEST   = 0x0002
    const val MSG_WIFI_INFO_RESPONSE  = 0x0003
    const val MSG_WIFI_VERSION_REQUEST= 0x0004
    const val MSG_WIFI_VERSION_RESPONSE=0x0005
    const val MSG_WIFI_CONNECT_STATUS = 0x0006
    const val MSG_WIFI_START_RESPONSE = 0x0007

    // ───── wifi_security_mode ─────
    const val SEC_OPEN              = 1
    const val SEC_WPA_PERSONAL      = 4
    const val SEC_WPA2_PERSONAL     = 5
    const val SEC_WPA_WPA2_PERSONAL = 6
    const val SEC_WPA3_PERSONAL     = 10

    // 协议固定 UUID。
    val AA_WIRELESS_UUID: UUID = UUID.fromString("4de17a00-52cb-11e6-bdf4-0800200c9a66")

    /** 4-byte BE header [len_hi][len_lo][id_hi][id_lo] + payload。无 firstOfTwo 标志。 */
    fun encodeFrame(msgId: Int, payload: ByteArray = ByteArray(0)): ByteArray {
        // Length fills the first two bytes and the id the last two, high byte first; e.g. a 3-byte
        // payload with id 0x0006 gives header 00 03 00 06. Only the low 16 bits of each are kept,
        // so payload and id must fit in 16 bits.
        val out = ByteArray(4 + payload.size)
        val len = payload.size
        out[0] = ((len ushr 8) and 0xFF).toByte()
        out[1] = ( len         and 0xFF).toByte()
        out[2] = ((msgId ushr 8) and 0xFF).toByte()
        out[3] = ( msgId         and 0xFF).toByte()
        if (len > 0) System.arraycopy(payload, 0, out, 4, len)
        return out
    }

    /** 阻塞读取一帧；EOF / 读失败返回 null。payload 长度上限 64KB。 */
    fun readFrame(inp: InputStream): Frame? {
        // Returns null if the stream ends before the whole header arrives.
        val h = readExact(inp, 4) ?: return null
        val len = ((h[0].toInt() and 0xFF) shl 8) or (h[1].toInt() and 0xFF)
        val id  = ((h[2].toInt() and 0xFF) shl 8) or (h[3].toInt() and 0xFF)
        if (len < 0 || len > 65535) return null
        // A zero-length frame gets an empty body without reading the stream again, and a body cut
        // short by EOF drops the whole frame.
        val body = if (len > 0) (readExact(inp, len) ?: return null) else ByteArray(0)
        return Frame(id, body)
    }

    fun writeFrame(out: OutputStream, msgId: Int, payload: ByteArray = ByteArray(0)) {
        val bytes = encodeFrame(msgId, payload)
        // Locking on the stream keeps one frame's bytes together when several threads write to the
        // same OutputStream, and the flush sends each frame at once.
        synchronized(out) { out.write(bytes); out.flush() }
    }

    // ───── encoders → Wifi_Start_Request (0x0001) payload ─────
    fun encodeWifiStartRequest(ip: String, port: Int = DEFAULT_TCP_PORT): ByteArray =
        AaPb.cat(
            AaPb.str(1, ip),
            AaPb.u32(2, port),
        )

    // ───── encoders → Wifi_Start_Response (0x0007) payload ─────
    fun encodeWifiStartResponse(ip: String, port: Int = 5277, status: Int = 0): ByteArray =
        AaPb.cat(
            AaPb.str(1, ip),
            AaPb.u32(2, port),
            AaPb.u32(3, status),
        )

    // ───── encoders → Wifi_VersionResponse (0x0005) ─────
    fun encodeWifiVersionResponse(major: Int = 1, minor: Int = 7, status: Int = 0): ByteArray =
        AaPb.cat(
            AaPb.u32(1, major),
            AaPb.u32(2, minor),
            AaPb.u32(3, status),
        )

    // ───── encoders → WifiConnectionStatus (0x0006) ─────
    fun encodeWifiConnectStatus(status: Int = 0): ByteArray =
        AaPb.u32(1, status)

    // ───── decoders ─────
    fun parseWifiStartRequest(body: ByteArray): WifiStartRequest {
        // ip stays empty and port stays 5277 when the payload lacks those fields.
        var ip = ""; var port = 5277
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            // The tag varint splits into field number (tag >> 3) and wire type (tag & 7); e.g. tag
            // 0x0A is field 1, wire type 2, the ip string.
            val key = readVarint(body, pos).toInt()
            val field = key ushr 3; val wire = key and 7
            when {
                field == 1 && wire == 2 -> ip   = readString(body, pos) ?: return WifiStartRequest(ip, port)
                // 端口越界时退回默认端口并继续解析
                field == 2 && wire == 0 -> port = readVarint(body, pos).toInt().takeIf{it in 1..65535} ?: 5277
                else -> if (!skipField(body, pos, wire)) return WifiStartRequest(ip, port)
            }
        }
        return WifiStartRequest(ip, port)
    }

    fun parseWifiInfoResponse(body: ByteArray): WifiInfoResponse {
        var ssid = ""; var pw = ""; var bssid = ""
        // Security mode falls back to WPA2 personal and apType to 0 when the response omits them.
        var sec = SEC_WPA2_PERSONAL
        var apType = 0
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            val key = readVarint(body, pos).toInt()
            val field = key ushr 3; val wire = key and 7
            when {
                field == 1 && wire == 2 -> ssid  = readString(body, pos) ?: return WifiInfoResponse(ssid, pw, bssid, sec, apType)
                field == 2 && wire == 2 -> pw    = readString(body, pos) ?: return WifiInfoResponse(ssid, pw, bssid, sec, apType)
                field == 3 && wire == 2 -> bssid = readString(body, pos) ?: return WifiInfoResponse(ssid, pw, bssid, sec, apType)
                // Enum fields are stored as raw varints and are not checked against the SEC_
                // constants.
                field == 4 && wire == 0 -> sec   = readVarint(body, pos).toInt()
                field == 5 && wire == 0 -> apType= readVarint(body, pos).toInt()
                else -> if (!skipField(body, pos, wire)) return WifiInfoResponse(ssid, pw, bssid, sec, apType)
            }
        }
        return WifiInfoResponse(ssid, pw, bssid, sec, apType)
    }

    fun parseWifiVersion(body: ByteArray): WifiVersion {
        // These fallbacks equal the defaults of encodeWifiVersionResponse.
        var maj = 1; var min = 7
        val pos = intArrayOf(0)
        while (pos[0] < body.size) {
            val key = readVarint(body, pos).toInt()
            val field = key ushr 3; val wire = key and 7
            when {
                field == 1 && wire == 0 -> maj = readVarint(body, pos).toInt()
                field == 2 && wire == 0 -> min = readVarint(body, pos).toInt()
                else -> if (!skipField(body, pos, wire)) return WifiVersion(maj, min)
            }
        }
        return WifiVersion(maj, min)
    }

    // ───── 内部 pb reader ─────
    private fun readExact(inp: InputStream, n: Int): ByteArray? {
        val buf = ByteArray(n)
        var off = 0
        while (off < n) {
            // read may return fewer bytes than asked, so the loop repeats until n bytes arrive; -1
            // at EOF, or 0, fails the whole read.
            val r = inp.read(buf, off, n - off)
            if (r <= 0) return null
            off += r
        }
        return buf
    }
    private fun readVarint(buf: ByteArray, pos: IntArray): Long {
        // Each byte adds its low 7 bits at shift s and a clear high bit ends the number; e.g.
        // bytes AC 02 give 0x2C + (0x02 << 7) = 300. If the buffer ends mid-varint, the bits read
        // so far are returned and pos is left at the end.
        var r = 0L; var s = 0
        var i = pos[0]
        while (i < buf.size) {
            val b = buf[i].toInt() and 0xFF; i++
            r = r or ((b and 0x7F).toLong() shl s)
            if ((b and 0x80) == 0) break
            s += 7
        }
        pos[0] = i
        return r
    }
    private fun readString(buf: ByteArray, pos: IntArray): String? {
        val n = readVarint(buf, pos).toInt()
        // A declared length past the remaining bytes returns null, with pos left just after the
        // length prefix.
        if (n < 0 || n > buf.size - pos[0]) return null
        val s = String(buf, pos[0], n, Charsets.UTF_8)
        pos[0] += n
        return s
    }
    private fun skipField(buf: ByteArray, pos: IntArray, wire: Int): Boolean {
        // Wire types 0, 1, 2 and 5 are varint, 8-byte fixed, length-delimited and 4-byte fixed;
        // any other type returns false, which the parsers treat as end of message.
        when (wire) {
            0 -> readVarint(buf, pos)
            1 -> pos[0] += 8
            2 -> { val n = readVarint(buf, pos).toInt(); if (n < 0 || n > buf.size - pos[0]) return false; pos[0] += n }
            5 -> pos[0] += 4
            else -> return false
        }
        // A fixed-width skip may move pos past the end, and this check turns that into false.
        return pos[0] <= buf.size
    }

    /**
     * Because payload is a ByteArray, the generated equals and hashCode compare array identity,
     * not contents.
     */
    data class Frame(val msgId: Int, val payload: ByteArray)
    data class WifiStartRequest(val ipAddress: String, val port: Int)
    /**
     * key carries field 2 of the info response, the network password.
     */
    data class WifiInfoResponse(
        val ssid: String,
        val key: String,
        val bssid: String = "",
        val securityMode: Int = WirelessAaProto.SEC_WPA2_PERSONAL,
        val apType: Int = 0,
    )
    data class WifiVersion(val major: Int, val minor: Int)
}
