/*
 * Wraps a byte transport in TLS using one SSLEngine set to server mode. Three handshake loops
 * share the engine and the netIn/appIn/netOut buffers and differ only in how handshake records
 * move: raw stream bytes, framed handshake messages on the raw streams through AaAapVersion, or
 * framed messages on an AaByteIo with optional pre-read bodies. Once one of them returns true,
 * encryptApp and decryptApp turn whole byte arrays into TLS records and back, and decryptApp keeps
 * any incomplete record for the next call. The companion builds the SSLContext from AaCertStore
 * key managers or a bundled PKCS12 asset and provides fd-backed and bulk-backed factories.
 */
package com.lordavex.drive.wire

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.SSLEngineResult
import javax.net.ssl.SSLEngineResult.HandshakeStatus
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.collections.ArrayDeque

/**
 * AOA wire TLS on an [SSLEngine] running in server mode.
 */
class AoaSslSession(
    private val rawIn: InputStream,
    private val rawOut: OutputStream,
    private val log: (String) -> Unit,
    ctx: Context? = null,
) {
    /**
     * These four buffers are used only by the handshake loops. Between iterations netIn stays in
     * write mode, so its position is the count of received bytes not yet unwrapped; appIn takes
     * any plaintext that unwrap produces during the handshake.
     */
    private val appIn = ByteBuffer.allocate(65536)
    private val appOut = ByteBuffer.allocate(65536)
    private val netIn = ByteBuffer.allocate(65536)
    private val netOut = ByteBuffer.allocate(65536)

    /**
     * The SSLContext, and with it the key material, is built when the session is constructed.
     */
    private val engine: SSLEngine = buildContext(ctx, log).createSSLEngine()

    /**
     * Separate wrap and unwrap locks let one encrypt and one decrypt run at the same time on
     * different threads, while two encrypts, or two decrypts, run one after the other.
     */
    private val wrapLock = Any()

    private val unwrapLock = Any()

    /**
     * Reused between encryptApp calls and replaced by a larger buffer when needed; it never
     * shrinks.
     */
    private var wrapDst: ByteBuffer = ByteBuffer.allocate(32768)

    private var unwrapDst: ByteBuffer = ByteBuffer.allocate(65536)

    /**
     * The bytes of a partial TLS record left at the end of the last decryptApp call, which are put
     * in front of the next call's input.
     */
    private var decryptCarry: ByteArray = ByteArray(0)

    init {
        // In server mode, wantClientAuth asks the peer for a certificate, and the handshake still
        // goes on when none is sent.
        engine.useClientMode = false
        engine.needClientAuth = false
        engine.wantClientAuth = true
        try {
            // If the TLSv1.2-only setter throws, TLSv1.2 plus TLSv1.3 is tried next; if that also
            // throws, the engine keeps its default protocols.
            engine.enabledProtocols = arrayOf("TLSv1.2")
        } catch (_: Exception) {
            try { engine.enabledProtocols = arrayOf("TLSv1.2", "TLSv1.3") } catch (_: Exception) {}
        }
        // Keep only suites that mention RSA, AES, ECDHE or GCM.
        try {
            // A suite is kept if its name matches any one of the four words. The list is applied
            // only when non-empty, so the engine is never left with no suites.
            val suites = engine.enabledCipherSuites.filter {
                it.contains("RSA", ignoreCase = true) ||
                    it.contains("AES", ignoreCase = true) ||
                    it.contains("ECDHE", ignoreCase = true) ||
                    it.contains("GCM", ignoreCase = true)
            }.toTypedArray()
            if (suites.isNotEmpty()) engine.enabledCipherSuites = suites
        } catch (_: Exception) {}
        log("TLS engine protocols=${engine.enabledProtocols.joinToString(",")} ciphers=${engine.enabledCipherSuites.size}")
    }

    /**
     * Handshake in server mode over the raw byte streams.
     */
    fun handshake(timeoutMs: Long = 15_000): Boolean = handshakeRaw(timeoutMs)

    /** Experimental: runs the raw handshake with the engine in client mode. */
    fun handshakeAsClient(timeoutMs: Long = 8_000): Boolean {
        // Client mode must be set before beginHandshake takes effect; after that, the engine
        // starts by sending the first flight instead of waiting for one.
        engine.useClientMode = true
        engine.beginHandshake()
        log("TLS CLIENT-mode experiment begin ${engine.handshakeStatus}")
        return handshakeRaw(timeoutMs)
    }

    /** Handshake over framed SSL handshake messages on the raw streams. */
    fun handshakeFramed(timeoutMs: Long = 15_000): Boolean {
        engine.beginHandshake()
        var hs = engine.handshakeStatus
        log("TLS framed begin status=$hs")
        // Despite its name, this holds the start time: the loop runs while the elapsed time is
        // below timeoutMs.
        val deadline = System.currentTimeMillis()
        // The same buffer is passed to every drain call in this loop, so the bytes the drain keeps
        // there carry over from one read to the next.
        val leftover = ByteArrayOutputStream()
        // Set when the last unwrap found only part of a record, so more input is read.
        var starved = false
        while (System.currentTimeMillis() - deadline < timeoutMs) {
            when (hs) {
                HandshakeStatus.NEED_UNWRAP -> {
                    // New input is read only when netIn is empty or the last unwrap underflowed.
                    // Otherwise the buffered bytes are unwrapped first, because one read can hold
                    // several records.
                    if (netIn.position() == 0 || starved) {
                        val bodies = AaAapVersion.drainSslHandshakeBodies(
                            rawIn, leftover, log, 800,
                        )
                        if (bodies.isEmpty()) {
                            Thread.sleep(25)
                            hs = engine.handshakeStatus
                            continue
                        }
                        for (body in bodies) {
                            if (netIn.remaining() >= body.size) {
                                netIn.put(body)
                                log("TLS framed RX body ${body.size}")
                            } else break
                        }
                    }
                    // flip puts netIn into read mode for unwrap; compact then returns it to write
                    // mode and keeps the bytes that were not consumed.
                    netIn.flip()
                    val res = try {
                        engine.unwrap(netIn, appIn)
                    } catch (e: Exception) {
                        log("TLS framed unwrap ex ${e.javaClass.simpleName}: ${e.message}")
                        return false
                    }
                    netIn.compact()
                    log("TLS framed unwrap=${res.status} hs=${res.handshakeStatus}")
                    // An underflow forces a read on the next pass even though netIn is not empty,
                    // because the partial record left there cannot be unwrapped alone.
                    starved = res.status == SSLEngineResult.Status.BUFFER_UNDERFLOW
                    if (res.status == SSLEngineResult.Status.CLOSED) return false
                    hs = res.handshakeStatus
                    // Delegated tasks must run before the engine can report its next step.
                    if (hs == HandshakeStatus.NEED_TASK) hs = runTasks()
                }
                HandshakeStatus.NEED_WRAP -> {
                    // Each wrap sends one outgoing flight as a framed handshake message. An
                    // exception or a CLOSED result ends the handshake with false.
                    if (!doWrap { body -> AaAapVersion.writeSslHandshake(rawOut, body, log) }) return false
                    hs = engine.handshakeStatus
                    if (hs == HandshakeStatus.NEED_TASK) hs = runTasks()
                }
                HandshakeStatus.NEED_TASK -> hs = runTasks()
                // FINISHED comes only from a wrap or unwrap result; once the handshake is
                // complete, the engine itself reports NOT_HANDSHAKING.
                HandshakeStatus.FINISHED, HandshakeStatus.NOT_HANDSHAKING -> {
                    log("TLS framed handshake done status=$hs")
                    return true
                }
                else -> {
                    // For any other status, wait 25 ms and poll the engine again.
                    Thread.sleep(25)
                    hs = engine.handshakeStatus
                }
            }
        }
        log("TLS framed handshake timeout last=$hs")
        return false
    }

    /** Handshake over SSL handshake frames on [io], fed first with [seedBodies]. */
    fun handshakeFramedBulk(io: AaByteIo, timeoutMs: Long = 15_000, seedBodies: List<ByteArray> = emptyList()): Boolean {
        engine.beginHandshake()
        var hs = engine.handshakeStatus
        log("TLS framed-bulk begin status=$hs seedBodies=${seedBodies.size} protocols=${engine.enabledProtocols.joinToString(",")}")
        // Holds normalized bodies not yet copied into netIn. A body that does not fit is put back
        // at the front of the queue and tried again on a later pass.
        val pendingRx = ArrayDeque<ByteArray>()
        for (seed in seedBodies) {
            // Bodies supplied by the caller are queued first and skip the read from io; empty ones
            // are ignored.
            if (seed.isEmpty()) continue
            val body = normalizeTlsBody(seed)
            pendingRx.add(body)
            log("TLS framed-bulk seed body ${body.size} head=${AaAapVersion.hexHead(body, 16)}")
        }
        val deadline = System.currentTimeMillis()
        var starved = false
        while (System.currentTimeMillis() - deadline < timeoutMs) {
            when (hs) {
                HandshakeStatus.NEED_UNWRAP -> {
                    // The loop reads from io only when nothing is queued and netIn is either empty
                    // or holds just a partial record.
                    if (pendingRx.isEmpty() && (netIn.position() == 0 || starved)) {
                        val bodies = AaAapVersion.drainSslHandshakeBodies(io, log, 900)
                        for (b in bodies) pendingRx.add(normalizeTlsBody(b))
                    }
                    while (pendingRx.isNotEmpty()) {
                        val body = pendingRx.removeFirst()
                        if (netIn.remaining() >= body.size) {
                            netIn.put(body)
                            log("TLS framed-bulk RX body ${body.size} head=${AaAapVersion.hexHead(body, 12)}")
                        } else {
                            log("TLS framed-bulk netIn overflow ${body.size}")
                            pendingRx.addFirst(body)
                            break
                        }
                    }
                    // Nothing buffered at all: wait and poll instead of calling unwrap on empty
                    // input.
                    if (netIn.position() == 0) {
                        Thread.sleep(25)
                        hs = engine.handshakeStatus
                        continue
                    }
                    netIn.flip()
                    val res = try {
                        engine.unwrap(netIn, appIn)
                    } catch (e: Exception) {
                        // For diagnostics, this collects every message along the cause chain,
                        // joined by " | ", and up to 24 pending bytes as hex. The hex is read
                        // through a duplicate so that netIn's position is unchanged.
                        val chain = generateSequence(e as Throwable) { it.cause }
                            .mapNotNull { it.message }
                            .joinToString(" | ")
                        val dbg = if (netIn.hasRemaining()) {
                            val peek = ByteArray(netIn.remaining().coerceAtMost(24))
                            netIn.duplicate().get(peek)
                            AaAapVersion.hexHead(peek)
                        } else "empty"
                        log("TLS framed-bulk unwrap ex ${e.javaClass.simpleName}: $chain remaining=${netIn.remaining()} head=$dbg")
                        return false
                    }
                    log("TLS framed-bulk unwrap=${res.status} hs=${res.handshakeStatus} c/p=${res.bytesConsumed()}/${res.bytesProduced()} netLeft=${netIn.remaining()}")
                    // On underflow, the partial record is kept and the next pass reads more. An
                    // appIn overflow or CLOSED aborts the handshake. Any other status compacts
                    // netIn and takes the status returned by the result.
                    when (res.status) {
                        SSLEngineResult.Status.BUFFER_UNDERFLOW -> {
                            netIn.compact()
                            starved = true
                            hs = engine.handshakeStatus
                        }
                        SSLEngineResult.Status.BUFFER_OVERFLOW -> {
                            log("TLS framed-bulk appIn overflow")
                            return false
                        }
                        SSLEngineResult.Status.CLOSED -> return false
                        else -> {
                            netIn.compact()
                            starved = false
                            hs = res.handshakeStatus
                            if (hs == HandshakeStatus.NEED_TASK) hs = runTasks()
                        }
                    }
                }
                HandshakeStatus.NEED_WRAP -> {
                    if (!doWrap { body -> AaAapVersion.writeSslHandshake(io, body, log) }) return false
                    hs = engine.handshakeStatus
                    if (hs == HandshakeStatus.NEED_TASK) hs = runTasks()
                }
                HandshakeStatus.NEED_TASK -> hs = runTasks()
                HandshakeStatus.FINISHED, HandshakeStatus.NOT_HANDSHAKING -> {
                    log("TLS framed-bulk done status=$hs")
                    return true
                }
                else -> {
                    Thread.sleep(25)
                    hs = engine.handshakeStatus
                }
            }
        }
        log("TLS framed-bulk timeout last=$hs")
        return false
    }

    /** Strips a leftover two-byte msgId prefix (00 03) in front of a TLS handshake record. */
    private fun normalizeTlsBody(body: ByteArray): ByteArray {
        // 0x16 is the TLS handshake content type, so a body that already starts with it is
        // returned unchanged.
        if (body.size >= 3 && (body[0].toInt() and 0xFF) == 0x16) return body
        // For example, a body starting 00 03 16 03 03 becomes a copy from index 2 onward,
        // beginning 16 03 03. A body matching neither pattern is returned as it is.
        if (body.size >= 5 &&
            (body[0].toInt() and 0xFF) == 0x00 &&
            (body[1].toInt() and 0xFF) == 0x03 &&
            (body[2].toInt() and 0xFF) == 0x16
        ) {
            log("TLS framed-bulk strip leftover msgId prefix")
            return body.copyOfRange(2, body.size)
        }
        return body
    }

    /**
     * Produces one outgoing handshake flight and passes it to send. Returns false on an exception
     * or a CLOSED status, and true otherwise, even when no bytes were produced.
     */
    private fun doWrap(send: (ByteArray) -> Unit): Boolean {
        netOut.clear()
        val res = try {
            // The source is empty because during the handshake the engine writes only its own
            // handshake records.
            engine.wrap(ByteBuffer.allocate(0), netOut)
        } catch (e: Exception) {
            val chain = generateSequence(e as Throwable) { it.cause }
                .mapNotNull { it.message }
                .joinToString(" | ")
            log("TLS wrap ex ${e.javaClass.simpleName}: $chain")
            return false
        }
        netOut.flip()
        if (netOut.hasRemaining()) {
            val out = ByteArray(netOut.remaining())
            netOut.get(out)
            send(out)
            log("TLS TX wrap ${out.size} status=${res.status} hs=${res.handshakeStatus} head=${AaAapVersion.hexHead(out, 12)}")
        } else {
            log("TLS wrap empty status=${res.status} hs=${res.handshakeStatus}")
        }
        // Any delegated task is run here; callers then read engine.handshakeStatus again to learn
        // the next step.
        if (res.handshakeStatus == HandshakeStatus.NEED_TASK) runTasks()
        return res.status != SSLEngineResult.Status.CLOSED
    }

    /**
     * Raw variant: readRaw pulls bytes straight into netIn, and each wrapped flight is written to
     * rawOut and flushed right away.
     */
    private fun handshakeRaw(timeoutMs: Long): Boolean {
        engine.beginHandshake()
        var hs = engine.handshakeStatus
        log("TLS raw begin status=$hs")
        val deadline = System.currentTimeMillis()
        var starved = false
        while (System.currentTimeMillis() - deadline < timeoutMs) {
            when (hs) {
                HandshakeStatus.NEED_UNWRAP -> {
                    if (netIn.position() == 0 || starved) {
                        val n = readRaw(netIn)
                        if (n <= 0) {
                            Thread.sleep(25)
                            hs = engine.handshakeStatus
                            continue
                        }
                        log("TLS RX raw $n for unwrap")
                    }
                    netIn.flip()
                    val res = try {
                        engine.unwrap(netIn, appIn)
                    } catch (e: Exception) {
                        log("TLS unwrap ex ${e.javaClass.simpleName}: ${e.message}")
                        return false
                    }
                    netIn.compact()
                    log("TLS unwrap=${res.status} hs=${res.handshakeStatus}")
                    starved = res.status == SSLEngineResult.Status.BUFFER_UNDERFLOW
                    if (res.status == SSLEngineResult.Status.CLOSED) return false
                    hs = res.handshakeStatus
                    if (hs == HandshakeStatus.NEED_TASK) hs = runTasks()
                }
                HandshakeStatus.NEED_WRAP -> {
                    if (!doWrap { b -> rawOut.write(b); rawOut.flush() }) return false
                    hs = engine.handshakeStatus
                    if (hs == HandshakeStatus.NEED_TASK) hs = runTasks()
                }
                HandshakeStatus.NEED_TASK -> hs = runTasks()
                HandshakeStatus.FINISHED, HandshakeStatus.NOT_HANDSHAKING -> {
                    log("TLS handshake done status=$hs")
                    return true
                }
                else -> {
                    Thread.sleep(25)
                    hs = engine.handshakeStatus
                }
            }
        }
        log("TLS handshake timeout last=$hs")
        return false
    }

    /**
     * Wraps the whole plaintext into TLS records. The buffer size needed is the larger of
     * plain.size+1024 and the larger of packetBufferSize and 18432. For example, 100 bytes of
     * plaintext with a packetBufferSize of 16709 needs 18432.
     */
    fun encryptApp(plain: ByteArray): ByteArray = synchronized(wrapLock) {
        if (plain.isEmpty()) return ByteArray(0)
        var src = ByteBuffer.wrap(plain)
        val needed = (plain.size + 1024).coerceAtLeast(engine.session.packetBufferSize.coerceAtLeast(18 * 1024))
        if (wrapDst.capacity() < needed) wrapDst = ByteBuffer.allocate(needed)
        wrapDst.clear()
        // collected is created only when the output takes more than one wrap call. The common
        // single-record case returns a single copy of wrapDst.
        var collected: ByteArrayOutputStream? = null
        while (src.hasRemaining()) {
            val res = engine.wrap(src, wrapDst)
            if (res.status == SSLEngineResult.Status.CLOSED) throw IllegalStateException("SSL closed on encrypt")
            // The bytes already produced are saved before wrapDst is replaced with a buffer of
            // twice the capacity, and then the wrap is retried.
            if (res.status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                wrapDst.flip()
                if (wrapDst.hasRemaining()) {
                    val c = collected ?: ByteArrayOutputStream(plain.size + 1024).also { collected = it }
                    c.write(wrapDst.array(), wrapDst.arrayOffset() + wrapDst.position(), wrapDst.remaining())
                }
                wrapDst = ByteBuffer.allocate(wrapDst.capacity() * 2)
                continue
            }
            if (res.handshakeStatus == HandshakeStatus.NEED_TASK) runTasks()
            // Plaintext still left, or earlier output already collected: the new output is
            // appended and the loop goes on. A call that neither consumes nor produces anything
            // ends the loop, so the loop cannot spin forever.
            if (src.hasRemaining() || collected != null) {
                wrapDst.flip()
                if (wrapDst.hasRemaining()) {
                    val c = collected ?: ByteArrayOutputStream(plain.size + 1024).also { collected = it }
                    c.write(wrapDst.array(), wrapDst.arrayOffset() + wrapDst.position(), wrapDst.remaining())
                }
                wrapDst.clear()
                if (res.bytesProduced() == 0 && res.bytesConsumed() == 0) break
                continue
            }
            wrapDst.flip()
            val out = ByteArray(wrapDst.remaining())
            wrapDst.get(out)
            return out
        }
        // Reached only when the loop stops through that break or through the source running out;
        // it returns what was collected, or an empty array.
        collected?.toByteArray() ?: ByteArray(0)
    }

    /**
     * The input is decryptCarry followed by cipher. For example, 7 bytes carried over plus 300 new
     * bytes make an input of 307, and decryptCarry is cleared before the unwrap starts.
     */
    fun decryptApp(cipher: ByteArray): ByteArray = synchronized(unwrapLock) {
        if (cipher.isEmpty() && decryptCarry.isEmpty()) return ByteArray(0)
        var input = cipher
        if (decryptCarry.isNotEmpty()) {
            val joined = ByteArray(decryptCarry.size + cipher.size)
            System.arraycopy(decryptCarry, 0, joined, 0, decryptCarry.size)
            System.arraycopy(cipher, 0, joined, decryptCarry.size, cipher.size)
            input = joined
            decryptCarry = ByteArray(0)
        }
        var src = ByteBuffer.wrap(input)
        // The buffer size needed is the larger of input.size+512 and the larger of
        // applicationBufferSize and 32768.
        val needed = (input.size + 512).coerceAtLeast(engine.session.applicationBufferSize.coerceAtLeast(32 * 1024))
        if (unwrapDst.capacity() < needed) unwrapDst = ByteBuffer.allocate(needed)
        unwrapDst.clear()
        var collected: ByteArrayOutputStream? = null
        while (src.hasRemaining()) {
            val res = engine.unwrap(src, unwrapDst)
            if (res.status == SSLEngineResult.Status.CLOSED) throw IllegalStateException("SSL closed on decrypt")
            // The tail of an incomplete record is saved for the next call. Plaintext already
            // collected from earlier records in this call is still returned.
            if (res.status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                decryptCarry = ByteArray(src.remaining()).also { src.get(it) }
                break
            }
            if (res.status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                unwrapDst.flip()
                if (unwrapDst.hasRemaining()) {
                    val c = collected ?: ByteArrayOutputStream(input.size).also { collected = it }
                    c.write(unwrapDst.array(), unwrapDst.arrayOffset() + unwrapDst.position(), unwrapDst.remaining())
                }
                // Capacity doubles on each overflow; passing 1 MiB throws instead of growing
                // further.
                val newCap = unwrapDst.capacity() * 2
                if (newCap > 1024 * 1024) throw IllegalStateException("SSL decrypt overflow")
                unwrapDst = ByteBuffer.allocate(newCap)
                continue
            }
            if (res.handshakeStatus == HandshakeStatus.NEED_TASK) runTasks()
            if (src.hasRemaining() || collected != null) {
                unwrapDst.flip()
                if (unwrapDst.hasRemaining()) {
                    val c = collected ?: ByteArrayOutputStream(input.size).also { collected = it }
                    c.write(unwrapDst.array(), unwrapDst.arrayOffset() + unwrapDst.position(), unwrapDst.remaining())
                }
                unwrapDst.clear()
                if (res.bytesProduced() == 0 && res.bytesConsumed() == 0) break
                continue
            }
            unwrapDst.flip()
            val out = ByteArray(unwrapDst.remaining())
            unwrapDst.get(out)
            return out
        }
        collected?.toByteArray() ?: ByteArray(0)
    }

    /**
     * Runs every delegated task on the calling thread until the engine has none left, then returns
     * the engine's current status.
     */
    private fun runTasks(): HandshakeStatus {
        var t = engine.delegatedTask
        while (t != null) { t.run(); t = engine.delegatedTask }
        return engine.handshakeStatus
    }

    /**
     * Reads only what available() reports, capped at 8192 bytes and at dst's free space. When
     * nothing is reported, or the check throws, it returns 0 at once, so the handshake loop sleeps
     * and polls instead of blocking in read.
     */
    private fun readRaw(dst: ByteBuffer): Int {
        val rem = dst.remaining()
        if (rem <= 0) return 0
        val buf = ByteArray(rem.coerceAtMost(8192))
        val avail = try { rawIn.available() } catch (_: Exception) { 0 }
        if (avail <= 0) return 0
        val n = rawIn.read(buf, 0, buf.size.coerceAtMost(avail.coerceAtLeast(1)))
        if (n > 0) dst.put(buf, 0, n)
        return n
    }

    companion object {
        private const val TAG = "Amni.AoaSsl"

        /**
         * Key managers come from AaCertStore. When that returns null, they come from the bundled
         * PKCS12 instead, which may itself yield an empty array.
         */
        fun buildContext(ctx: Context? = null, log: (String) -> Unit = { Log.d(TAG, it) }): SSLContext {
            val km = AaCertStore.loadKeyManagers(ctx, log) ?: softwareKeyManagers(ctx, log)
            // Peer certificates are accepted without verification.
            val tm = arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
            })
            // A "TLSv1.2" context is tried first; if that provider name is unavailable, a generic
            // "TLS" context is used.
            val sslContext = try {
                SSLContext.getInstance("TLSv1.2")
            } catch (_: Exception) {
                SSLContext.getInstance("TLS")
            }
            sslContext.init(km, tm, SecureRandom())
            log("TLS context ready km=${km.size} provider=${sslContext.provider.name}")
            return sslContext
        }

        /**
         * Used both as the asset name and as the file name of the copy in filesDir.
         */
        private const val P12_ASSET = "amni_aa_host.p12"

        private const val P12_PASS = "amni_aa_research"

        private const val ALIAS = "amni_aa"

        /**
         * Opens the PKCS12 bytes with the password constant and builds key managers through the
         * platform's default KeyManagerFactory. Missing bytes or any exception are logged and give
         * an empty array instead of an exception.
         */
        private fun softwareKeyManagers(
            ctx: Context?,
            log: (String) -> Unit,
        ): Array<KeyManager> {
            return try {
                val ks = KeyStore.getInstance("PKCS12")
                var p12 = loadP12Bytes(ctx, log)
                if (p12 == null) {
                    log("TLS software PKCS12 missing")
                    return emptyArray()
                }
                ks.load(p12.inputStream(), P12_PASS.toCharArray())
                // The aliases are only logged.
                val aliases = java.util.Collections.list(ks.aliases())
                log("TLS software PKCS12 aliases=${aliases.joinToString(",")} size=${p12.size}")
                val pwd = P12_PASS.toCharArray()
                val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                kmf.init(ks, pwd)
                kmf.keyManagers.also { log("TLS software KeyManagers=${it.size}") }
            } catch (e: Exception) {
                log("TLS software KM fail ${e.javaClass.simpleName}: ${e.message}")
                Log.w(TAG, "software KM", e)
                emptyArray()
            }
        }

        /**
         * Tries the asset first and writes a copy to filesDir when the file is missing or its
         * length differs; failures while copying are ignored. If the asset cannot be read or is
         * empty, the filesDir copy is used. Returns null when ctx is null or neither source has
         * bytes.
         */
        private fun loadP12Bytes(ctx: Context?, log: (String) -> Unit): ByteArray? {
            if (ctx == null) return null
            try {
                ctx.assets.open(P12_ASSET).use { ins ->
                    val b = ins.readBytes()
                    if (b.isNotEmpty()) {
                        log("TLS PKCS12 from assets ${b.size}B")
                        // Mirror to filesDir.
                        try {
                            val out = File(ctx.filesDir, P12_ASSET)
                            if (!out.exists() || out.length() != b.size.toLong()) {
                                out.outputStream().use { it.write(b) }
                            }
                        } catch (_: Exception) {}
                        return b
                    }
                }
            } catch (e: Exception) {
                log("TLS assets PKCS12 fail ${e.message}")
            }
            // fallback filesDir copy
            try {
                val f = File(ctx.filesDir, P12_ASSET)
                if (f.exists() && f.length() > 0) {
                    log("TLS PKCS12 from filesDir ${f.length()}B")
                    return f.readBytes()
                }
            } catch (_: Exception) {}
            return null
        }

        /**
         * Builds a session whose raw handshake and framed handshake read and write the given file
         * streams.
         */
        fun fromFd(
            fis: FileInputStream,
            fos: FileOutputStream,
            log: (String) -> Unit,
            ctx: Context? = null,
        ): AoaSslSession {
            return AoaSslSession(fis, fos, log, ctx)
        }

        fun fromBulk(
            ctx: Context,
            bulk: AaByteIo,
            log: (String) -> Unit,
        ): AoaSslSession {
            // rawIn/rawOut unused on framed-bulk path.
            val dummyIn = object : InputStream() {
                override fun read(): Int = -1
            }
            val dummyOut = object : OutputStream() {
                override fun write(b: Int) {}
            }
            return AoaSslSession(
                rawIn = dummyIn,
                rawOut = dummyOut,
                log = log,
                ctx = ctx.applicationContext,
            )
        }
    }
}
