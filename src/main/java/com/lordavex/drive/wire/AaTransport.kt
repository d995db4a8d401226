package com.lordavex.drive.wire

import java.io.InputStream
import java.io.OutputStream

/** Byte pipe to the AA head. */
interface AaTransport {
    val name: String
    /**
     * Success is reported only through the result; check it before using the streams.
     */
    fun open(): Boolean
    fun input(): InputStream?
    fun output(): OutputStream?
    fun close()
    val isOpen: Boolean
}
