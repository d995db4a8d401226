package com.lordavex.drive.wire

import java.io.ByteArrayOutputStream

/**
 * Protobuf field writers the wire messages are built with: each call returns one encoded field
 * (tag plus value), and [cat] joins fields into a message body.
 */
object AaPb {

    /** Base-128 varint; a negative Int is sign-extended to 64 bits, as protobuf writes int32. */
    fun varint(value: Long): ByteArray {
        val out = ByteArrayOutputStream(10)
        var v = value
        while (true) {
            if (v and 0x7FL.inv() == 0L) { out.write(v.toInt()); break }
            out.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        return out.toByteArray()
    }

    private fun tag(field: Int, wire: Int) = varint(((field shl 3) or wire).toLong())

    /** Varint field; -1 encodes as ten bytes like any negative int32. */
    fun u32(field: Int, value: Int): ByteArray = cat(tag(field, 0), varint(value.toLong()))

    fun bool(field: Int, value: Boolean): ByteArray = u32(field, if (value) 1 else 0)

    /** Length-delimited field holding raw bytes (a nested message). */
    fun bytes(field: Int, value: ByteArray): ByteArray =
        cat(tag(field, 2), varint(value.size.toLong()), value)

    fun str(field: Int, value: String): ByteArray = bytes(field, value.toByteArray(Charsets.UTF_8))

    fun cat(vararg parts: ByteArray): ByteArray {
        val out = ByteArrayOutputStream(parts.sumOf { it.size })
        for (p in parts) out.write(p)
        return out.toByteArray()
    }
}
