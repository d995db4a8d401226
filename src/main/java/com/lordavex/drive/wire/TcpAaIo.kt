package com.lordavex.drive.wire

import java.net.Socket

/**
 * TCP AA byte pipe + background RX accumulator.
 *
 * RX is buffered continuously by a reader thread; callers write and then
 * collect the reply with [waitDrain].
 */
class TcpAaIo(
    private val socket: Socket,
    log: (String) -> Unit,
) : StreamAaIo(tuned(socket).getInputStream(), socket.getOutputStream(), "TCP", "waa-tcp-rx", 4, log) {

    override val isAlive: Boolean get() = super.isAlive && !socket.isClosed

    override fun close() {
        super.close()
        runCatching { socket.close() }
    }

    private companion object {
        // Tuned before the reader thread starts.
        fun tuned(socket: Socket): Socket {
            // Socket tuning is best effort; a failing option is ignored and the pipe still works.
            runCatching { socket.tcpNoDelay = true
                socket.keepAlive = true
                socket.receiveBufferSize = 65536
                socket.sendBufferSize = 65536 }
            return socket
        }
    }
}
