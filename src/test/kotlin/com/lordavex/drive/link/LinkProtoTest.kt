/*
 * Checks LinkProto's framing on in-memory streams. Frames written back to back are read back in
 * order, with end of stream giving null. A header with a wrong magic, version or length is refused
 * with null.
 */
package com.lordavex.drive.link

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Amni Link framing: 11-byte header (magic, version, type, 0, length) and its refusals. */
class LinkProtoTest {
    /**
     * Frames a payload through LinkProto.write into bytes; an empty payload yields the bare
     * 11-byte header.
     */
    private fun frame(type: Byte, payload: ByteArray = ByteArray(0)) =
        ByteArrayOutputStream().also { LinkProto.write(it, type, payload) }.toByteArray()

    @Test fun framesRoundTripBackToBack() {
        val bytes = frame(LinkProto.PING) + frame(LinkProto.TOUCH, LinkProto.touchPayload(2, 0.5f, 0.25f, 1))
        assertEquals(11, frame(LinkProto.PING).size)
        assertArrayEquals(byteArrayOf(0x41, 0x4D, 0x4E, 0x49, 2, 6, 0, 0, 0, 0, 0), frame(LinkProto.PING))
        val inp = ByteArrayInputStream(bytes)
        assertEquals(LinkProto.PING, LinkProto.read(inp)!!.first)
        val touch = LinkProto.read(inp)!!
        assertEquals(LinkProto.TOUCH, touch.first)
        // parseTouch returns all four touch fields as floats, including the two integer arguments.
        assertArrayEquals(floatArrayOf(2f, 0.5f, 0.25f, 1f), LinkProto.parseTouch(touch.second), 0f)
        // End of stream reads as null.
        assertNull(LinkProto.read(inp))
    }

    @Test fun wrongMagicVersionOrLengthIsRefused() {
        val good = frame(LinkProto.FRAME, byteArrayOf(1, 2, 3))
        fun mutated(i: Int, v: Byte) = good.copyOf().also { it[i] = v }
        assertNull(LinkProto.read(ByteArrayInputStream(mutated(0, 0x42))))            // magic
        // Index 4 holds the version; the frames written here carry 2, and 1 is refused.
        assertNull(LinkProto.read(ByteArrayInputStream(mutated(4, 1))))               // version 1
        // Byte 7 opens the length field, so 0x7F there declares a length far above the cap, and
        // read gives null instead of allocating.
        assertNull(LinkProto.read(ByteArrayInputStream(mutated(7, 0x7F))))            // length > 8,000,000
        assertArrayEquals(byteArrayOf(1, 2, 3), LinkProto.read(ByteArrayInputStream(good))!!.second)
    }
}
