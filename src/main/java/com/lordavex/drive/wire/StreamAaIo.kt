package com.lordavex.drive.wire

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AA byte pipe over an input and an output stream, with a background RX accumulator: the TCP
 * socket's streams ([TcpAaIo]) or the USB accessory's bulk endpoints ([AoaBulkIo]).
 *
 * RX is buffered continuously by a reader thread; callers write and then
 * collect the reply with [waitDrain]. [tag] prefixes the RX log lines; the first [dumpReads]
 * reads are logged with up to 24 head bytes each.
 */
abstract class StreamAaIo(
    private val inp: InputStream,
    private val out: OutputStream,
    tag: String,
    threadName: String,
    dumpReads: Int,
    private val log: (String) -> Unit,
) : AaByteIo {

    private val acc = ByteArrayOutputStream()
    private val lock = Object()
    private val running = AtomicBoolean(true)
    private val rx: Thread = Thread({
        // A read returns at most one TCP segment batch or one USB transfer; 16 KB covers the
        // largest AAP frame.
        val buf = ByteArray(16384)
        var dumped = 0
        while (running.get()) {
            // close() makes the blocked read throw; that case is not logged because running is
            // already false.
            val r = try { inp.read(buf) } catch (e: Exception) {
                if (running.get()) log("$tag RX err ${e.message}"); break
            }
            if (r < 0) { log("$tag RX EOF"); break }
            if (r == 0) continue
            synchronized(lock) { acc.write(buf, 0, r); lock.notifyAll() }
            if (dumped < dumpReads) { dumped++
                log("$tag RX #$dumped $r head=${AaAapVersion.hexHead(buf, r.coerceAtMost(24))}") }
        }
        // Cleared on any exit so waitDrain stops waiting and isAlive reports false.
        running.set(false)
        synchronized(lock) { lock.notifyAll() }
    }, threadName).apply { isDaemon = true; start() }

    override fun write(bytes: ByteArray) {
        // Serialized so writes from several threads do not interleave on the stream.
        synchronized(out) { out.write(bytes); out.flush() }
    }

    /**
     * Wait up to [timeoutMs] for any RX bytes, return them, reset the
     * accumulator. Returns empty if nothing arrives.
     */
    override fun waitDrain(timeoutMs: Long): ByteArray {
        val start = System.currentTimeMillis()
        synchronized(lock) {
            // Wakes every 40 ms and returns as soon as any bytes exist, so a result may hold a
            // partial reply or several replies.
            while (acc.size() == 0 && running.get() &&
                System.currentTimeMillis() - start < timeoutMs) {
                try { lock.wait(40) } catch (_: InterruptedException) { break }
            }
            // Bytes buffered before EOF are still returned once.
            if (acc.size() == 0) return ByteArray(0)
            val arr = acc.toByteArray(); acc.reset(); return arr
        }
    }

    override val isAlive: Boolean get() = running.get() && rx.isAlive

    override fun close() {
        running.set(false)
        runCatching { inp.close() }
        runCatching { out.close() }
        // Interrupt and stream close together unblock the reader thread.
        rx.interrupt()
        synchronized(lock) { lock.notifyAll() }
    }
}
