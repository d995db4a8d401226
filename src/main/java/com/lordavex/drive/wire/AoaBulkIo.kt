package com.lordavex.drive.wire

import android.os.ParcelFileDescriptor
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.atomic.AtomicBoolean

/**
 * AA byte pipe over an open USB accessory's file descriptor (the AOA bulk endpoints).
 *
 * A reader thread buffers the IN endpoint continuously; callers write and then
 * collect what arrived with [waitDrain].
 */
class AoaBulkIo(
    pfd: ParcelFileDescriptor,
    private val log: (String) -> Unit,
) : AaByteIo {

    private val inp = FileInputStream(pfd.fileDescriptor)
    private val out = FileOutputStream(pfd.fileDescriptor)
    private val acc = ByteArrayOutputStream()
    private val lock = Object()
    private val running = AtomicBoolean(true)
    private val rx: Thread

    init {
        rx = Thread({
            // A bulk read returns at most one USB transfer; 16 KB covers the largest AAP frame.
            val buf = ByteArray(16384)
            while (running.get()) {
                val r = try { inp.read(buf) } catch (e: Exception) {
                    if (running.get()) log("AOA RX err ${e.message}"); break
                }
                if (r < 0) { log("AOA RX EOF"); break }
                if (r == 0) continue
                synchronized(lock) { acc.write(buf, 0, r); lock.notifyAll() }
            }
            running.set(false)
            synchronized(lock) { lock.notifyAll() }
        }, "aoa-bulk-rx").apply { isDaemon = true; start() }
    }

    override fun write(bytes: ByteArray) {
        synchronized(out) { out.write(bytes); out.flush() }
    }

    /** Waits up to [timeoutMs] for bytes, returns them and resets the buffer; empty if none. */
    override fun waitDrain(timeoutMs: Long): ByteArray {
        val start = System.currentTimeMillis()
        synchronized(lock) {
            while (acc.size() == 0 && running.get() &&
                System.currentTimeMillis() - start < timeoutMs) {
                try { lock.wait(40) } catch (_: InterruptedException) { break }
            }
            if (acc.size() == 0) return ByteArray(0)
            val arr = acc.toByteArray(); acc.reset(); return arr
        }
    }

    override val isAlive: Boolean get() = running.get() && rx.isAlive

    override fun close() {
        running.set(false)
        runCatching { inp.close() }
        runCatching { out.close() }
        rx.interrupt()
        synchronized(lock) { lock.notifyAll() }
    }
}
