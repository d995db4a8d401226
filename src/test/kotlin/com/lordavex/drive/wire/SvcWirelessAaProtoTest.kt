/*
 * Exercises WirelessAaProto's framing and message codecs on in-memory streams. Frames round-trip,
 * and a short body reads as null. The Wi-Fi info parser skips unknown fields and keeps what comes
 * before a cut. The start and version messages decode what their encoders wrote, and an
 * out-of-range port is replaced by the default.
 */
package com.lordavex.drive.wire

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SvcWirelessAaProtoTest {
    @Test fun frameRoundTripsThroughAStreamAndShortBodyDropsIt() {
        val out = ByteArrayOutputStream()
        WirelessAaProto.writeFrame(out, WirelessAaProto.MSG_WIFI_CONNECT_STATUS, byteArrayOf(8, 0))
        WirelessAaProto.writeFrame(out, WirelessAaProto.MSG_WIFI_INFO_REQUEST)
        val bytes = out.toByteArray()
        // The header is a two-byte big-endian payload length, 2, then the two-byte message id, 6,
        // followed by the payload.
        assertArrayEquals(byteArrayOf(0, 2, 0, 6, 8, 0), bytes.copyOfRange(0, 6))
        val inp = ByteArrayInputStream(bytes)
        val f1 = WirelessAaProto.readFrame(inp)!!
        assertEquals(6, f1.msgId); assertArrayEquals(byteArrayOf(8, 0), f1.payload)
        val f2 = WirelessAaProto.readFrame(inp)!!
        assertEquals(2, f2.msgId); assertEquals(0, f2.payload.size)
        // Both frames are consumed, so the exhausted stream reads as null.
        assertNull(WirelessAaProto.readFrame(inp))
        // header says 5 bytes, only 2 follow
        assertNull(WirelessAaProto.readFrame(ByteArrayInputStream(byteArrayOf(0, 5, 0, 3, 1, 2))))
    }

    @Test fun wifiInfoResponseParsesSkipsUnknownAndStopsAtTruncation() {
        val body = AaPb.cat(
            AaPb.str(1, "CarAP"), AaPb.str(2, "s3cret"), AaPb.u32(9, 77),
            AaPb.str(3, "aa:bb:cc:dd:ee:ff"), AaPb.u32(4, WirelessAaProto.SEC_WPA3_PERSONAL), AaPb.u32(5, 1),
        )
        // Field 9 is unknown to the parser and is skipped without disturbing the fields after it.
        val info = WirelessAaProto.parseWifiInfoResponse(body)
        assertEquals(WirelessAaProto.WifiInfoResponse("CarAP", "s3cret", "aa:bb:cc:dd:ee:ff", 10, 1), info)
        // the password's length runs past the end: ssid kept, the rest default
        val cut = AaPb.cat(AaPb.str(1, "CarAP"), byteArrayOf(0x12, 20, 'x'.code.toByte()))
        assertEquals(WirelessAaProto.WifiInfoResponse("CarAP", ""), WirelessAaProto.parseWifiInfoResponse(cut))
    }

    @Test fun startMessagesAndVersionEncodeAndDecode() {
        val req = WirelessAaProto.parseWifiStartRequest(WirelessAaProto.encodeWifiStartResponse("10.0.0.2", 6000, 0))
        assertEquals(WirelessAaProto.WifiStartRequest("10.0.0.2", 6000), req)
        // an out-of-range port falls back to the default
        val bad = WirelessAaProto.parseWifiStartRequest(AaPb.cat(AaPb.str(1, "h"), AaPb.u32(2, 70000)))
        assertEquals(WirelessAaProto.DEFAULT_TCP_PORT, bad.port)
        assertEquals(WirelessAaProto.WifiVersion(2, 3),
            WirelessAaProto.parseWifiVersion(WirelessAaProto.encodeWifiVersionResponse(2, 3)))
    }
}
