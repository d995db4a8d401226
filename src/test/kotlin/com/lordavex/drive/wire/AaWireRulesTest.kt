/*
 * Pins down the byte-level rules of the link with no network: protobuf field encoding and
 * scanning, AAP frame parsing and post-TLS reassembly, the display frame codec and AaSession's
 * echo, parsing a discovery answer into channels, and an AaWireHost against a raw loopback socket
 * peer. Each parser is also fed cut input, which must yield null, -1, an EOFException or fewer
 * results instead of reading past the end.
 */
package com.lordavex.drive.wire

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Framing, varint and discovery-parsing rules the link rests on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AaWireRulesTest {
    /**
     * Two lowercase hex digits per byte; a negative Byte prints as its unsigned value, so -1 gives
     * "ff".
     */
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    @Test fun varintFields() {
        // Field 1 varint: tag 0x08 is 1 shifted left three with wire type 0, and 300 splits into
        // its low seven bits 0x2c with the continuation bit set, giving 0xac, then 0x02.
        assertEquals("08ac02", hex(AaPb.u32(1, 300)))
        // A negative int32 is ten bytes, sign-extended.
        assertEquals("08ffffffffffffffffff01", hex(AaPb.u32(1, -1)))
        // Length-delimited field 4: tag 0x22 is 4 shifted left three with wire type 2, followed by
        // length 3 and the ASCII bytes of abc.
        assertEquals("2203616263", hex(AaPb.str(4, "abc")))
        assertEquals(300, AaPostTls.parseStatus(AaPb.cat(AaPb.str(2, "x"), AaPb.u32(1, 300))))
        assertEquals(7, AaPostTls.parseChannelId(AaPostTls.channelOpenRequestBody(7)))
        // A varint cut short ends the scan instead of reading past the end.
        assertEquals(-1, AaPostTls.parseStatus(byteArrayOf(0x10, 0x80.toByte())))
    }

    @Test fun aapFramesSplitAndTruncated() {
        val msg = AaAapVersion.versionRequest(1, 7)
        assertEquals("000300060001000100" + "07", hex(msg))
        // msg plus the first five bytes of a second copy: the whole frame parses at offset 0, and
        // p.frameLen is where the partial one starts.
        val p = AaAapVersion.tryParse(msg + msg.copyOf(5), 0)!!
        assertEquals(AaAapVersion.MSG_VERSION_REQUEST, p.msgId)
        // The trailing partial frame is not parsed and consumes nothing.
        assertNull(AaAapVersion.tryParse(msg + msg.copyOf(5), p.frameLen))
        // Post-TLS: FIRST (8-byte header) + LAST fragments reassemble; a cut frame stays unconsumed.
        val whole = byteArrayOf(0x80.toByte(), 0x03, 1, 2, 3, 4)
        val first = byteArrayOf(3, 0x01, 0, 3, 0, 0, 0, 6) + whole.copyOfRange(0, 3)
        val last = byteArrayOf(3, 0x02, 0, 3) + whole.copyOfRange(3, 6)
        val got = mutableListOf<AaPostTls.ReassembledMsg>()
        val rx = AaPostTls.AapRxReassembler({ it })
        // last.copyOf(5) keeps a second LAST fragment's header but only one byte of its payload.
        val buf = first + last + last.copyOf(5)
        // process returns how many bytes it consumed: both complete fragments, not the five
        // trailing bytes.
        assertEquals(first.size + last.size, rx.process(buf) { got += it })
        // The reassembled message carries the LAST fragment's 0x02, reads 0x80 0x03 from the front
        // of whole as 0x8003 and keeps the remaining four bytes as its body.
        assertEquals(listOf(AaPostTls.ReassembledMsg(3, 0x02, 0x8003, byteArrayOf(1, 2, 3, 4))), got)
    }

    @Test fun displayFramesRoundTripAndTruncated() {
        val out = ByteArrayOutputStream()
        AaFrameCodec.write(out, AaFrameCodec.control(3, byteArrayOf(9)))
        val bytes = out.toByteArray()
        val f = AaFrameCodec.read(ByteArrayInputStream(bytes))!!
        assertEquals(3, AaFrameCodec.parseControlType(f.payload))
        // control() puts the type byte ahead of the body, so type 3 with body 9 becomes 3, 9.
        assertArrayEquals(byteArrayOf(3, 9), f.payload)
        assertNull(AaFrameCodec.read(ByteArrayInputStream(ByteArray(0))))
        val cut = runCatching { AaFrameCodec.read(ByteArrayInputStream(bytes.copyOf(bytes.size - 1))) }
        assertTrue(cut.exceptionOrNull() is EOFException)
        // The session answers an echo request with the same body.
        val reply = AaSession().onFrame(f).single()
        // Type 3 goes in and type 4 comes out with the body copied; single() also requires exactly
        // one reply frame.
        assertArrayEquals(byteArrayOf(4, 9), reply.payload)
    }

    @Test fun discoveryAnswerParsing() {
        fun svc(id: Int, body: ByteArray) = AaPb.bytes(1, AaPb.cat(AaPb.u32(1, id), body))
        val video = AaPb.bytes(3, AaPb.cat(AaPb.u32(1, 3),
            AaPb.bytes(4, AaPb.cat(AaPb.u32(1, 2), AaPb.u32(3, 80), AaPb.u32(5, 240))),
            AaPb.bytes(4, AaPb.cat(AaPb.u32(1, 5)))))
        val touch = AaPb.bytes(4, AaPb.cat(AaPb.bytes(1, AaPb.cat(AaPb.varint(3), AaPb.varint(66))),
            AaPb.bytes(3, AaPb.cat(AaPb.u32(1, 800), AaPb.u32(2, 480)))))
        val audio = AaPb.bytes(3, AaPb.cat(AaPb.u32(1, 2), AaPb.u32(2, 1),
            AaPb.bytes(3, AaPb.cat(AaPb.u32(1, 16000), AaPb.u32(3, 1)))))
        val body = AaPb.cat(svc(1, video), svc(2, touch), svc(5, audio), AaPb.bytes(1, AaPb.u32(2, 9)))
        val ch = AaPostTls.parseChannels(body)
        // The service without an id is dropped.
        assertEquals(listOf(1 to "av", 2 to "input", 5 to "av"), ch.map { it.id to it.kind })
        assertTrue(ch[0].isVideoSink && !ch[0].isAudioSink)
        assertEquals(AaPostTls.VideoSpec(1280, 720, 30, 240, 80, 0), ch[0].videoSpec)
        assertEquals(AaPostTls.TouchSpec(800, 480), ch[1].touchSpec)
        assertEquals(listOf(3, 66), ch[1].keys)
        assertEquals(AaPostTls.AudioSpec(16000, 16, 1), ch[2].audioSpec)
        // 3840x2160 is refused; of the rest the largest wins.
        assertEquals(0, AaPostTls.selectVideoConfig(ch[0].videoSpecs, emptyList()).first)
        // A discovery answer cut mid-service keeps what came before.
        assertEquals(1, AaPostTls.parseChannels(body.copyOf(svc(1, video).size + 4)).size)
    }

    @Test fun displayLinkSendsVideoOnceHelloIsAnsweredAndTakesTouches() {
        val ss = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())
        val peer = java.net.Socket(java.net.InetAddress.getLoopbackAddress(), ss.localPort)
        val hostSide = ss.accept().also { ss.close() }
        val touches = java.util.concurrent.LinkedBlockingQueue<List<Float>>()
        val host = AaWireHost().apply { onInputTouch = { a, x, y, id -> touches += listOf(a.toFloat(), x, y, id.toFloat()) } }
        host.attach(StreamTransport("tcp", hostSide.getInputStream(), hostSide.getOutputStream()))
        val pin = peer.getInputStream(); val pout = peer.getOutputStream()
        assertEquals(1, AaFrameCodec.parseControlType(AaFrameCodec.read(pin)!!.payload))
        host.sendVideo(byteArrayOf(1), true)  // dropped: no answer yet
        AaFrameCodec.write(pout, AaFrameCodec.control(2, byteArrayOf(1)))
        val end = System.currentTimeMillis() + 15_000
        // Waits up to 15 s for the type-2 reply to move the host to HELLO_OK. The read below gets
        // 7, 7 and not the earlier byte, which shows that the first frame was never sent.
        while (host.state() != AaSessionState.HELLO_OK && System.currentTimeMillis() < end) Thread.sleep(10)
        host.sendVideo(byteArrayOf(7, 7), true)
        val v = AaFrameCodec.read(pin)!!
        assertEquals(AaFrameCodec.CH_VIDEO to AaFrameCodec.FLAG_KEYFRAME, v.channel to v.flags)
        assertArrayEquals(byteArrayOf(7, 7), v.payload)
        // ByteBuffer writes big-endian: int action 0, float x 10, float y 20 and int id 3, sixteen
        // bytes in all.
        val t = java.nio.ByteBuffer.allocate(16).putInt(0).putFloat(10f).putFloat(20f).putInt(3).array()
        AaFrameCodec.write(pout, AaFrame(AaFrameCodec.CH_INPUT, t))
        assertEquals(listOf(0f, 10f, 20f, 3f), touches.poll(5, java.util.concurrent.TimeUnit.SECONDS))
        host.stop(); peer.close()
    }
}
