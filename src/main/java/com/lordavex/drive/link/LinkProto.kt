/*
 * Frames messages for a socket link. Each message is an 11-byte header followed by the payload: a
 * 4-byte magic, a version byte, a type byte, a reserved zero byte, then a 4-byte payload length.
 * write and read are mirror images. Helper pairs build and parse the hello, video-config and touch
 * bodies with big-endian Data streams, and each parser reads fields in the order its builder wrote
 * them. The ports are mutable, while the service type is what discovery registers and browses.
 */
package com.lordavex.drive.link

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream

/** Amni Link wire protocol v2. */
object LinkProto {
    const val SERVICE_TYPE = "_amni-link._tcp."
    const val SERVICE_NAME = "AmniDrive"
    // Control and video ports. Settings: a run on a machine where these are taken points them
    // at free ports (host and receiver read them at start/connect).
    var PORT = 17321
    var VIDEO_PORT = 17322

    const val MAGIC = 0x414D4E49            // 'AMNI'
    const val VERSION = 2

    const val HELLO: Byte = 0x01
    const val HELLO_ACK: Byte = 0x02
    const val VIDEO_CFG: Byte = 0x03
    const val FRAME: Byte = 0x04
    const val TOUCH: Byte = 0x05
    const val PING: Byte = 0x06
    const val PONG: Byte = 0x07
    const val BYE: Byte = 0x08

    /**
     * These action codes travel as the first int of a touch payload.
     */
    const val TOUCH_DOWN = 0
    const val TOUCH_MOVE = 1
    const val TOUCH_UP = 2
    const val TOUCH_CANCEL = 3

    /**
     * A fresh wrapper is used on each call and flushed at the end, so every frame is pushed out at
     * once; a PING with no payload is exactly 11 bytes.
     */
    fun write(out: OutputStream, type: Byte, payload: ByteArray = ByteArray(0)) {
        val d = DataOutputStream(out)
        d.writeInt(MAGIC)
        d.writeByte(VERSION)
        d.writeByte(type.toInt())
        d.writeByte(0)
        d.writeInt(payload.size)
        if (payload.isNotEmpty()) d.write(payload)
        d.flush()
    }

    fun read(inp: InputStream): Pair<Byte, ByteArray>? {
        val d = DataInputStream(inp)
        // Only a failure on the magic read counts as end of stream; later failures propagate.
        try {
            if (d.readInt() != MAGIC) return null
        } catch (_: Exception) {
            return null
        }
        // A version mismatch returns null, the same as end of stream, so callers cannot tell the
        // two apart.
        if (d.readUnsignedByte() != VERSION) return null
        val type = d.readByte()
        // The reserved byte is consumed but not checked.
        d.readByte()
        val len = d.readInt()
        // The bound of 8,000,000 bytes is checked before allocating, which rejects corrupt or
        // negative lengths.
        if (len < 0 || len > 8_000_000) return null
        val p = ByteArray(len)
        // readFully blocks until the whole payload arrives or throws EOFException.
        if (len > 0) d.readFully(p)
        return type to p
    }

    fun helloPayload(role: String, name: String): ByteArray {
        val b = ByteArrayOutputStream()
        val d = DataOutputStream(b)
        // writeUTF prefixes each string with a 2-byte length, and parseHello reads role then name
        // in this same order.
        d.writeUTF(role)
        d.writeUTF(name)
        return b.toByteArray()
    }

    fun parseHello(p: ByteArray): Pair<String, String> {
        val d = DataInputStream(ByteArrayInputStream(p))
        return d.readUTF() to d.readUTF()
    }

    fun videoCfg(w: Int, h: Int, fps: Int, quality: Int): ByteArray {
        val b = ByteArrayOutputStream()
        val d = DataOutputStream(b)
        // Four ints make a 16-byte body; parseVideoCfg returns them as [w, h, fps, quality].
        d.writeInt(w); d.writeInt(h); d.writeInt(fps); d.writeInt(quality)
        return b.toByteArray()
    }

    fun parseVideoCfg(p: ByteArray): IntArray {
        val d = DataInputStream(ByteArrayInputStream(p))
        return intArrayOf(d.readInt(), d.readInt(), d.readInt(), d.readInt())
    }

    fun touchPayload(action: Int, x: Float, y: Float, pointerId: Int = 0): ByteArray {
        val b = ByteArrayOutputStream()
        val d = DataOutputStream(b)
        // The 16-byte body is action, x, y and pointer, in that order.
        d.writeInt(action); d.writeFloat(x); d.writeFloat(y); d.writeInt(pointerId)
        return b.toByteArray()
    }

    fun parseTouch(p: ByteArray): FloatArray {
        val d = DataInputStream(ByteArrayInputStream(p))
        // The ints become floats so one array holds all four values, [action, x, y, pointerId];
        // small codes such as TOUCH_UP (2) convert exactly.
        return floatArrayOf(d.readInt().toFloat(), d.readFloat(), d.readFloat(), d.readInt().toFloat())
    }
}
