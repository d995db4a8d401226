package com.lordavex.drive.wire

import java.io.DataInputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/** One frame of the display-side wire: a channel id and its payload. */
class AaFrame(val channel: Int, val payload: ByteArray, val flags: Int = 0)

/**
 * Framing for [AaWireHost] and [AaSession]: a 6-byte header (channel, flags, 32-bit big-endian
 * payload length) and the payload. Control payloads start with their type byte; touch payloads
 * hold action, x, y and pointer id as big-endian int, float, float, int.
 */
object AaFrameCodec {
    const val CH_CONTROL = 0
    const val CH_INPUT = 1
    const val CH_VIDEO = 2
    const val FLAG_KEYFRAME = 0x01
    const val MAX_PAYLOAD = 8_000_000

    fun control(type: Int, body: ByteArray = ByteArray(0)): AaFrame {
        val p = ByteArray(1 + body.size)
        p[0] = type.toByte()
        body.copyInto(p, 1)
        return AaFrame(CH_CONTROL, p)
    }

    fun video(bytes: ByteArray, keyframe: Boolean): AaFrame =
        AaFrame(CH_VIDEO, bytes, if (keyframe) FLAG_KEYFRAME else 0)

    /** Control type of a control payload, or -1 when the payload is empty. */
    fun parseControlType(payload: ByteArray): Int =
        if (payload.isEmpty()) -1 else payload[0].toInt() and 0xFF

    /** [action, x, y, pointerId]; throws when the payload is shorter than 16 bytes. */
    fun parseTouch(payload: ByteArray): FloatArray {
        require(payload.size >= 16) { "touch payload ${payload.size}B" }
        val b = java.nio.ByteBuffer.wrap(payload)
        return floatArrayOf(b.int.toFloat(), b.float, b.float, b.int.toFloat())
    }

    /** Reads one frame; null at a clean end of stream, EOFException when a frame is cut short. */
    fun read(input: InputStream): AaFrame? {
        val d = DataInputStream(input)
        val ch = d.read()
        if (ch < 0) return null
        val flags = d.read()
        if (flags < 0) throw EOFException("frame header cut short")
        val len = d.readInt()
        if (len < 0 || len > MAX_PAYLOAD) throw java.io.IOException("bad frame length $len")
        val payload = ByteArray(len)
        d.readFully(payload)
        return AaFrame(ch, payload, flags)
    }

    fun write(out: OutputStream, frame: AaFrame) {
        val p = frame.payload
        val hdr = byteArrayOf(
            frame.channel.toByte(), frame.flags.toByte(),
            (p.size ushr 24).toByte(), (p.size ushr 16).toByte(), (p.size ushr 8).toByte(), p.size.toByte(),
        )
        synchronized(out) {
            out.write(hdr)
            out.write(p)
            out.flush()
        }
    }
}
