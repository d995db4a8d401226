/*
 * Byte transport contract: inbound bytes are polled with a timeout, and outbound bytes are written
 * raw.
 */
package com.lordavex.drive.wire

/**
 * Framing-agnostic byte transport.
 */
interface AaByteIo {
    val isAlive: Boolean
    /** Waits up to [timeoutMs] for inbound bytes and returns them. */
    fun waitDrain(timeoutMs: Long): ByteArray
    fun write(bytes: ByteArray)
    fun close()
}
