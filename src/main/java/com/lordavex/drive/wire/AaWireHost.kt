/*
 * Runs one display-side link: attach opens a transport, starts a fresh AaSession, writes its hello
 * and starts a daemon reader thread. The reader decodes frames and routes them by channel: channel
 * 0 goes to the session and its reply frames are written back, channel 1 becomes touch callbacks,
 * and other channels go to the session with their replies dropped. Video from callers is sent only
 * while the session reports it can stream. The volatile running flag is shared by stop, the reader
 * and write, and any write failure clears it, which ends the reader loop.
 */
package com.lordavex.drive.wire

/**
 * Display side of the wire: runs an AaSession over an AaTransport, forwards
 * input and keyframe requests, and sends video once the session can stream.
 */
class AaWireHost {
    private var session = AaSession()
    private var transport: AaTransport? = null
    /**
     * Volatile because the caller thread and failed writes change it while the reader thread polls
     * it.
     */
    @Volatile
    private var running = false
    private var reader: Thread? = null

    var status: (String) -> Unit = {}

    var onInputTouch: (action: Int, x: Float, y: Float, pointerId: Int) -> Unit =
        { _, _, _, _ -> }

    var onKeyframeRequest: () -> Unit = {}

    fun attach(t: AaTransport) {
        // Tears down any earlier reader, transport and session first, so attach can be called
        // again for a new peer.
        stop()
        transport = t
        session = AaSession()
        // On failure running stays false and no reader starts.
        if (!t.open()) {
            status("WIRE · transport open failed")
            return
        }
        session.onTransportUp()
        running = true
        val hello = session.buildHello()
        // If writing the hello fails, running is cleared and the reader started below exits on its
        // first check.
        session.markHelloSent()
        write(hello)
        status("WIRE · hello sent · waiting peer (${t.name})")
        reader = Thread({ readLoop() }, "amni-wire-read").apply { isDaemon = true; start() }
    }

    /** Video payload -> PROJECTION channel. Dropped unless canStream(). */
    fun sendVideo(nalOrJpeg: ByteArray, keyframe: Boolean) {
        // Frames are dropped silently until the session allows streaming.
        if (!session.canStream()) return
        write(AaFrameCodec.video(nalOrJpeg, keyframe))
        session.markStreaming()
    }

    fun stop() {
        running = false
        reader?.interrupt()
        reader = null
        // Best effort: write returns at once when no transport is attached, such as before the
        // first attach.
        runCatching { write(AaFrameCodec.control(5)) }
        transport?.close()
        transport = null
        session.close()
        status("WIRE · stopped")
    }

    fun state(): AaSessionState = session.state
    fun lastError(): String = session.lastError ?: ""

    private fun readLoop() {
        val input = transport?.input() ?: return
        // Ends when stop clears running, the transport closes, a write fails or a read fails.
        while (running && transport?.isOpen == true) {
            val frame = try {
                AaFrameCodec.read(input)
            } catch (_: Exception) {
                null
            } ?: break
            handle(frame)
        }
        status("WIRE · read end · state=${session.state}")
    }

    private fun handle(frame: AaFrame) {
        when (frame.channel) {
            // Control channel
            0 -> {
                // The keyframe callback runs before the session sees the frame.
                if (AaFrameCodec.parseControlType(frame.payload) == 7) {
                    onKeyframeRequest()
                }
                session.onFrame(frame).forEach { write(it) }
                if (session.state == AaSessionState.HELLO_OK) {
                    status("WIRE · session OK · peer v${session.peerVersion}")
                }
                if (session.state == AaSessionState.ERROR) {
                    status("WIRE · error ${session.lastError}")
                }
            }
            // Input channel
            1 -> {
                // Touch payloads that fail to parse are ignored; the values are action, x, y and
                // pointer id.
                val t = runCatching { AaFrameCodec.parseTouch(frame.payload) }.getOrNull() ?: return
                onInputTouch(t[0].toInt(), t[1], t[2], t[3].toInt())
            }
            else -> session.onFrame(frame)
        }
    }

    private fun write(frame: AaFrame) {
        val out = transport?.output() ?: return
        try {
            AaFrameCodec.write(out, frame)
        } catch (_: Exception) {
            // Clearing running stops the reader loop, but the transport stays open until stop.
            running = false
        }
    }
}
