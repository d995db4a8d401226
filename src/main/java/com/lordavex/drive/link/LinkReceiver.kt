/*
 * Connects to a sender over TCP, sends a hello, then reads typed messages off the control socket,
 * decoding JPEG frames to bitmaps and reporting the video size through callbacks. A second,
 * best-effort socket on the video port feeds frames through the same decode path, so frames can
 * arrive on either link. A child coroutine pings every three seconds, and all control writes,
 * touch events included, take one shared lock so their messages don't interleave. The receive
 * loop's finally block and stop() both take sockets out with getAndSet, so only one path closes
 * each socket.
 */
package com.lordavex.drive.link

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Receiver client: TCP control link first + optional video channel.
// Frames are demuxed off the control link as well, so a single working
// connection carries everything.
class LinkReceiver {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes connect a no-op while a session is active; cleared by the finally block and by stop().
     */
    internal val running = AtomicBoolean(false)
    private var job: Job? = null
    private val ctrl = AtomicReference<Socket?>(null)
    private var videoJob: Job? = null
    private var pingJob: Job? = null
    private val video = AtomicReference<Socket?>(null)
    // Serialises writes on the control socket; not the socket itself, whose close() takes its lock.
    private val ctrlWrite = Any()

    /**
     * Callbacks run on IO dispatcher threads, not the main thread.
     */
    var status: (String) -> Unit = {}
    var onFrame: (Bitmap) -> Unit = {}
    var onVideoSize: (Int, Int) -> Unit = { _, _ -> }
    var connected: (Boolean) -> Unit = {}

    fun connect(host: String, port: Int = LinkProto.PORT) {
        if (!running.compareAndSet(false, true)) return
        job = scope.launch {
            try {
            status("RECV · control $host:$port")
            // Uses an 8000 ms connect timeout; a failure lands in the catch below, which reports
            // the message, and the finally block then resets state.
            val s = Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(host, port), 8000) }
            ctrl.set(s)
            connected(true)
            status("RECV · control linked")
            // 1 = hello
            synchronized(ctrlWrite) { LinkProto.write(s.getOutputStream(), 1,
                LinkProto.helloPayload("RECV", Build.MODEL)) }

            // Optional dedicated video channel (best effort)
            launchVideo(host)

            // Keep-alive ping (6) every 3 s while linked
            pingJob = launch {
                // This is a child of the receive coroutine, so cancelling job also cancels it; a
                // failed write ends the pings.
                while (isActive && running.get() && !s.isClosed) {
                    try { synchronized(ctrlWrite) { LinkProto.write(s.getOutputStream(), 6) } } catch (e: Exception) { break }
                    delay(3000)
                }
            }

            val ins = s.getInputStream()
            while (isActive && running.get() && !s.isClosed) {
                // A null from read ends the loop and runs the cleanup below.
                val (t, pl) = LinkProto.read(ins) ?: break
                // 4 = frame, 3 = video config, 8 = bye; 1, 2 and 7 are ignored
                when (t.toInt()) {
                    4 -> decodeFrame(pl)
                    3 -> {
                        // The first three values are used as width, height and fps.
                        val v = LinkProto.parseVideoCfg(pl)
                        onVideoSize(v[0], v[1])
                        status("RECV · video ${v[0]}x${v[1]} @${v[2]}fps")
                    }
                    // This break leaves the while loop, not just the when.
                    8 -> break
                    1, 2, 7 -> { }
                }
            }
            } catch (e: Exception) { status("RECV · ${e.message ?: "failed"}") }
            finally {
                // Because of getAndSet, a socket already taken by stop() is not closed again here.
                ctrl.getAndSet(null)?.let { closeQuiet(it) }
                video.getAndSet(null)?.let { closeQuiet(it) }
                connected(false); running.set(false); status("RECV · disconnected")
            }
        }
    }

    private fun launchVideo(host: String) {
        // This runs in scope, not under job, so it lasts until its own read fails or its socket is
        // closed by cleanup.
        videoJob = scope.launch {
            try {
                val v = Socket().apply { tcpNoDelay = true; connect(InetSocketAddress(host, LinkProto.VIDEO_PORT), 3000) }
                video.set(v)
                // The control link may have been torn down while this socket was connecting.
                if (ctrl.get() == null) video.getAndSet(null)?.let { closeQuiet(it) }
                status("RECV · video channel linked :${LinkProto.VIDEO_PORT}")
                val vin = v.getInputStream()
                while (isActive && running.get() && !v.isClosed) {
                    val (t, pl) = LinkProto.read(vin) ?: break
                    // Only frames are handled on this channel; other types are dropped.
                    if (t.toInt() == 4) decodeFrame(pl)
                }
            } catch (e: Exception) {
                // Optional channel — never a hard failure
                status("RECV · video channel optional (using control for frames)")
            }
        }
    }

    private fun decodeFrame(jpeg: ByteArray) {
        // decodeByteArray returns null for data it cannot decode, so such frames never reach
        // onFrame.
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)?.let { onFrame(it) }
    }

    // Touch over the control link (works without video); normalized coordinates.
    fun sendTouch(action: Int, xNorm: Float, yNorm: Float) {
        // Returns without sending when there is no control link; the captured socket is the one
        // current at call time.
        val s = ctrl.get() ?: return
        scope.launch {
            try { synchronized(ctrlWrite) { LinkProto.write(s.getOutputStream(), 5, LinkProto.touchPayload(action, xNorm, yNorm)) } }
            catch (e: Exception) { }
        }
    }

    fun stop() {
        running.set(false)
        // Cancelling does not interrupt a blocking socket read; closing the sockets below is what
        // unblocks the read loops.
        pingJob?.cancel(); videoJob?.cancel(); job?.cancel()
        ctrl.getAndSet(null)?.let { closeQuiet(it) }
        video.getAndSet(null)?.let { closeQuiet(it) }
        // Cancelling scope ends every coroutine this instance started, including pending touch
        // sends.
        scope.cancel(); connected(false); status("RECV · stopped")
    }
    private fun closeQuiet(s: Socket) { try { s.close() } catch (_: Exception) {} }
}
