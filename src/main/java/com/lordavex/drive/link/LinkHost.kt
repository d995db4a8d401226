/*
 * Runs a TCP host that streams JPEG snapshots of a view to a remote peer and replays the peer's
 * normalized touches into that same view. start opens two accept loops, one for the control port
 * and one for the one-way video port, and each new control connection replaces the previous one
 * and gets its own reader and frame-pump coroutines bound to that socket. The reader sends hello
 * and video config, then answers packets until the socket ends. The pump grabs and compresses
 * frames on the main thread and writes them to the video socket when one is open, else to the
 * control socket. The current sockets live in atomic references, and all writes share one lock;
 * stop cancels the scope, so a stopped instance cannot be restarted.
 */
package com.lordavex.drive.link

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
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
import kotlinx.coroutines.withContext

/**
 * Link host.
 *   TCP 17321  control (hello, video config, touch 0x05, ping/pong, bye). bidirectional.
 *   TCP 17322  video: host -> peer only, image frames (0x04).
 * Frames are the capture root drawn into a bitmap, scaled and sent as JPEG.
 * Incoming touches are injected into the same view via dispatchTouchEvent.
 */
class LinkHost(
    val width: Int = 1920,
    val height: Int = 720,
    val fps: Int = 12,
    val quality: Int = 55,
) {
    /**
     * SupervisorJob keeps a failure in one coroutine from cancelling the others, and IO suits the
     * blocking accept and read calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // control channel
    private var ctrlServer: ServerSocket? = null
    private var acceptJob: Job? = null
    /**
     * readJob and pumpJob belong only to the latest control session and are cancelled when another
     * session starts.
     */
    private var readJob: Job? = null
    private var pumpJob: Job? = null
    val running = AtomicBoolean(false)
    /**
     * Holds the socket of the current session; the reader and the pump compare against it to learn
     * whether they have been superseded.
     */
    val control = AtomicReference<Socket?>(null)
    // video socket: dedicated, one-way toward the peer
    private var videoServer: ServerSocket? = null
    private var videoAcceptJob: Job? = null
    private val video = AtomicReference<Socket?>(null)
    // Serialises the reader's replies and the pump's frames; not the socket itself, whose close() takes its lock.
    private val ctrlWrite = Any()
    private val main = Handler(Looper.getMainLooper())
    /**
     * These callbacks run on IO coroutines and also on the thread that calls stop, not necessarily
     * the main thread.
     */
    var status: (String) -> Unit = {}
    var onClient: (Boolean) -> Unit = {}

    // both accept loops keep waiting for new connections after a peer disconnects.
    fun start(captureRoot: () -> View?) {
        // A second start while running is a no-op.
        if (!running.compareAndSet(false, true)) return
        acceptJob = scope.launch {
            try {
                ctrlServer = ServerSocket(LinkProto.PORT).also { it.reuseAddress = true }
                status("HOST · control :${LinkProto.PORT} · video :${LinkProto.VIDEO_PORT}")
                while (isActive && running.get()) {
                    // When accept throws, for example after stop closes the server, the result is
                    // null and the loop ends.
                    val s = runCatching { ctrlServer?.accept() }.getOrNull() ?: break
                    // single-controller: a new control connection replaces any old
                    control.getAndSet(s)?.let { closeQuiet(it) }
                    status("HOST · control ${s.inetAddress.hostAddress}")
                    onClient(true)
                    startControlSession(s, captureRoot)
                }
            } catch (e: Exception) { status("HOST · control error ${e.message}") }
        }
        videoAcceptJob = scope.launch {
            try {
                videoServer = ServerSocket(LinkProto.VIDEO_PORT).also { it.reuseAddress = true }
                while (isActive && running.get()) {
                    val vs = runCatching { videoServer?.accept() }.getOrNull() ?: break
                    // A newer video peer likewise replaces and closes the older one.
                    video.getAndSet(vs)?.let { closeQuiet(it) }
                    status("HOST · video channel ${vs.inetAddress.hostAddress}")
                }
            } catch (_: Exception) {}
        }
    }

    private fun startControlSession(s: Socket, captureRoot: () -> View?) {
        // Only one reader and one pump exist at a time.
        readJob?.cancel(); pumpJob?.cancel()
        // reader: touch + ping + bye
        readJob = scope.launch {
            try {
                // The lock keeps these writes from interleaving with frame writes.
                synchronized(ctrlWrite) {
                    LinkProto.write(s.getOutputStream(), 2, LinkProto.helloPayload("HOST", "AmniDrive"))
                    LinkProto.write(s.getOutputStream(), 3, LinkProto.videoCfg(width, height, fps, quality))
                }
                while (isActive && running.get() && !s.isClosed) {
                    // A null packet ends the session.
                    val pkt = LinkProto.read(s.getInputStream()) ?: break
                    when (pkt.first.toInt()) {
                        5 -> injectTouch(captureRoot(), pkt.second)
                        // Each type 6 packet is answered with an empty type 7 packet, and type 1
                        // resends the hello.
                        6 -> synchronized(ctrlWrite) { LinkProto.write(s.getOutputStream(), 7) }
                        8 -> break
                        1 -> synchronized(ctrlWrite) { LinkProto.write(s.getOutputStream(), 2, LinkProto.helloPayload("HOST", "AmniDrive")) }
                    }
                }
            } catch (_: Exception) { } finally {
                closeQuiet(s)
                // Only the session that still owns control clears it and reports the disconnect.
                if (control.compareAndSet(s, null)) { onClient(false); status("HOST · control gone · waiting") }
            }
        }
        // video pump: JPEG frames over the video socket, falling back to the
        // control socket while no video peer is connected.
        pumpJob = scope.launch {
            // fps is clamped to 4..30, so the default 12 gives 83 ms, 60 gives 33 ms and 1 gives
            // 250 ms.
            val delayMs = (1000L / fps.coerceIn(4, 30))
            // The buffer is reused for every frame; 1920x720 starts it at 345600 bytes.
            val buf = ByteArrayOutputStream(width * height / 4)
            while (isActive && running.get()) {
                if (control.get() !== s || s.isClosed) break
                // View access has to happen on the main thread, so capture and drawing hop there.
                val root = withContext(Dispatchers.Main) { captureRoot() }
                if (root != null && root.width > 0 && root.height > 0) {
                    val bmp = withContext(Dispatchers.Main) { grab(root, width, height) }
                    if (bmp != null) {
                        buf.reset(); bmp.compress(Bitmap.CompressFormat.JPEG, quality, buf); bmp.recycle()
                        val img = buf.toByteArray()
                        val vs = video.get()
                        // Frames go over the control socket while no open video socket exists.
                        val writerSocket = if (vs != null && !vs.isClosed) vs else s
                        try { synchronized(ctrlWrite) { LinkProto.write(writerSocket.getOutputStream(), 4, img) } }
                        catch (e: Exception) {
                            // A failed video write drops that socket so the next frame falls back
                            // to control; a failed control write ends the pump.
                            if (writerSocket !== s) video.set(null) else break
                        }
                    }
                }
                delay(delayMs)
            }
        }
    }

    // draw the view into a bitmap and scale it to the target size.
    fun grab(root: View, w: Int, h: Int): Bitmap? = runCatching {
        // The view draws at its own size first; any failure makes grab return null.
        val src = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(src))
        val scaled = Bitmap.createScaledBitmap(src, w, h, true)
        // createScaledBitmap can return src itself when the size already matches, so src is
        // recycled only when a new bitmap came back.
        if (scaled !== src) src.recycle(); scaled
    }.getOrNull()

    // inject normalized touch as MotionEvent into the same tree we capture.
    fun injectTouch(root: View?, payload: ByteArray) {
        root ?: return
        val f = LinkProto.parseTouch(payload)
        // Codes 0, 1 and 2 map to down, move and up; any other code cancels the gesture.
        val act = when (f[0].toInt()) { 0 -> MotionEvent.ACTION_DOWN; 1 -> MotionEvent.ACTION_MOVE; 2 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_CANCEL }
        // Coordinates are clamped to 0..1, so 0.5 on a 1080-pixel-wide root gives x = 540.
        val x = f[1].coerceIn(0f, 1f) * root.width
        val y = f[2].coerceIn(0f, 1f) * root.height
        // One timestamp serves as both down time and event time.
        val t = SystemClock.uptimeMillis()
        main.post {
            val ev = MotionEvent.obtain(t, t, act, x, y, 0)
            root.dispatchTouchEvent(ev); ev.recycle()
        }
    }

    fun stop() {
        running.set(false)
        acceptJob?.cancel(); videoAcceptJob?.cancel(); readJob?.cancel(); pumpJob?.cancel()
        // Closing the sockets unblocks the reader, which then exits through its finally block.
        control.getAndSet(null)?.let { closeQuiet(it) }
        video.getAndSet(null)?.let { closeQuiet(it) }
        // Closing the servers makes the blocked accept calls fail so both loops end.
        runCatching { ctrlServer?.close() }; runCatching { videoServer?.close() }
        ctrlServer = null; videoServer = null
        scope.cancel()
        status("HOST · stopped"); onClient(false)
    }
    private fun closeQuiet(s: Socket) { runCatching { s.close() } }
}
