package com.lordavex.drive.wire

import java.io.InputStream
import java.io.OutputStream

/**
 * [AaTransport] backed by an input/output stream pair. Closing marks the
 * transport closed and closes both streams.
 */
class StreamTransport(
    private val label: String,
    private val inp: InputStream,
    private val out: OutputStream,
) : AaTransport {
    override val name: String = label
    private var open = true

    override fun open(): Boolean = open
    override fun close() {
        open = false
        // Each close is isolated, so a failure on the input still closes the output.
        runCatching { inp.close() }
        runCatching { out.close() }
    }
    /**
     * After close, callers get null instead of a closed stream.
     */
    override fun input(): InputStream? = if (open) inp else null
    override fun output(): OutputStream? = if (open) out else null
    override val isOpen get() = open
}
