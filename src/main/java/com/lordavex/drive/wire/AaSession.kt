package com.lordavex.drive.wire

/**
 * Pure protocol state machine. Call [buildHello] once after transport, then [onFrame] on every
 * inbound frame. Outbound frames are returned for the caller to send. No IO/Android APIs.
 */
class AaSession(
    val protocolVersion: Int = 1,
    val minProtocolVersion: Int = 1,
) {
    /**
     * Control frames of type 1 or 2 set HELLO_OK from any state, including ERROR or CLOSED.
     */
    var state: AaSessionState = AaSessionState.IDLE
        private set
    /**
     * Stays -1 until a type 1 or 2 frame arrives with a non-empty body.
     */
    var peerVersion: Int = -1
        private set
    var lastError: String? = null
        private set

    /**
     * Only the low 16 bits of width and height and the low 8 bits of fps reach the hello.
     */
    var videoWidth = 1920
    var videoHeight = 720
    var videoFps = 30

    /**
     * Ignored mid-session; only IDLE, CLOSED or ERROR move to TRANSPORT_UP.
     */
    fun onTransportUp() {
        when (state) {
            AaSessionState.IDLE, AaSessionState.CLOSED, AaSessionState.ERROR ->
                state = AaSessionState.TRANSPORT_UP
            else -> Unit
        }
    }

    /** Build and return the initial control-channel hello frame (to be sent). */
    fun buildHello(): AaFrame {
        // Layout is 7 bytes: version, min version, width high/low, height high/low, fps. For
        // example, 1920 becomes 0x07, 0x80.
        val body = byteArrayOf(
            protocolVersion.toByte(),
            minProtocolVersion.toByte(),
            ((videoWidth shr 8) and 0xff).toByte(),
            (videoWidth and 0xff).toByte(),
            ((videoHeight shr 8) and 0xff).toByte(),
            (videoHeight and 0xff).toByte(),
            videoFps.toByte(),
        )
        return AaFrameCodec.control(1, body)
    }

    /**
     * Process one parsed inbound frame; returns outbound frames to send (may be empty).
     *
     * Control-channel handling by control type:
     *  - 1 -> record peer version; reply type 2 with our version, or fail and reply
     *         type 6 "version" if the peer's minimum is above ours.
     *  - 2 -> record peer version; HELLO_OK.
     *  - 3 -> echo the body back as type 4.
     *  - 5 -> CLOSED.
     *  - 6 -> ERROR state with the body as message.
     *  - anything else -> ignored.
     */
    fun onFrame(frame: AaFrame): List<AaFrame> {
        return when (frame.channel) {
            0 -> onControl(frame)
            1 -> {
                emptyList()
            }
            else -> emptyList()
        }
    }

    private fun onControl(frame: AaFrame): List<AaFrame> {
        val type = AaFrameCodec.parseControlType(frame.payload)
        // Byte 0 is the control type. The body is the rest, and it is empty when the payload has
        // at most one byte.
        val body = if (frame.payload.size > 1) frame.payload.copyOfRange(1, frame.payload.size) else ByteArray(0)
        return when (type) {
            1 -> {
                if (body.isNotEmpty()) peerVersion = body[0].toInt() and 0xff
                // A peer that sends no minimum is treated as minimum 1.
                val peerMin = if (body.size > 1) body[1].toInt() and 0xff else 1
                if (peerMin > protocolVersion) {
                    fail("peer min $peerMin > us $protocolVersion")
                    listOf(AaFrameCodec.control(6, "version".toByteArray()))
                } else {
                    state = AaSessionState.HELLO_OK
                    listOf(AaFrameCodec.control(2, byteArrayOf(protocolVersion.toByte())))
                }
            }
            2 -> {
                if (body.isNotEmpty()) peerVersion = body[0].toInt() and 0xff
                state = AaSessionState.HELLO_OK
                emptyList()
            }
            // Echo replies with the body unchanged, whatever the state.
            3 -> listOf(AaFrameCodec.control(4, body))
            4 -> emptyList()
            5 -> { state = AaSessionState.CLOSED; emptyList() }
            6 -> { fail(body.toString(Charsets.UTF_8)); emptyList() }
            else -> emptyList()
        }
    }

    /**
     * Does nothing unless the state is already HELLO_OK or STREAMING.
     */
    fun markStreaming() {
        if (state == AaSessionState.HELLO_OK || state == AaSessionState.STREAMING)
            state = AaSessionState.STREAMING
    }

    /**
     * Does nothing unless the state is TRANSPORT_UP or IDLE.
     */
    fun markHelloSent() {
        if (state == AaSessionState.TRANSPORT_UP || state == AaSessionState.IDLE)
            state = AaSessionState.HELLO_SENT
    }

    fun fail(msg: String) { lastError = msg; state = AaSessionState.ERROR }

    fun close() { state = AaSessionState.CLOSED }

    /** True once the handshake is good enough to start streaming. */
    fun canStream() = state == AaSessionState.HELLO_OK || state == AaSessionState.STREAMING
}
