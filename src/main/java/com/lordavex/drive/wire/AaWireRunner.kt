/*
 * Drives one session over a single AaByteIo in three steps: AAP version exchange, TLS handshake,
 * then the live projection session. Each step logs its own errors instead of throwing, so later
 * steps still run. The only exception is the live step, which needs a successful handshake. SSL
 * bodies collected during the version step are handed to the handshake. The projection engine
 * built for the live step is published in ProjectionHostService.active and cleared when the step
 * ends. Results come back as a SessionSummary whose flags stay false for steps that failed.
 */
package com.lordavex.drive.wire

import android.content.Context
import java.io.ByteArrayOutputStream

/**
 * Runs a full session on a single byte I/O: AAP version exchange, TLS
 * handshake, then the live projection session.
 */
object AaWireRunner {

    /**
     * postOk is true when the live session reported discovery or received at least one frame.
     */
    data class SessionSummary(
        val aapOk: Boolean,
        val tlsOk: Boolean,
        val postOk: Boolean,
        val rxFrames: Int,
        val notes: String,
    )

    fun runSession(
        ctx: Context,
        io: AaByteIo,
        label: String,
        onStatus: (String) -> Unit,
        log: (String) -> Unit,
    ): SessionSummary {
        var aapOk = false
        var tlsOk = false
        var postOk = false
        var rxFrames = 0
        var notes = ""

        // ── AAP version exchange ──
        val acc = ByteArrayOutputStream()
        /**
         * Holds SSL bodies that arrived before the VersionResponse was sent; they are used only if
         * the loop times out.
         */
        var pendingSsl: List<ByteArray> = emptyList()
        var sslBodies: List<ByteArray> = emptyList()
        val versionStart = System.currentTimeMillis()
        var versionSent = false
        /**
         * Polls in 80 ms chunks and rescans the whole buffer each pass. It exits when the io dies
         * or 1200 ms pass, when SSL bodies arrive after the reply, or 900 ms after the start once
         * the reply is sent.
         */
        while (true) {
            if (!io.isAlive || System.currentTimeMillis() - versionStart >= 1200) {
                sslBodies = pendingSsl
                break
            }
            val b = io.waitDrain(80)
            if (b.isEmpty()) continue
            acc.write(b)
            val frames = AaAapVersion.scanFrames(acc.toByteArray(), log, "$label-A")
            val phoneVersion = frames.firstOrNull { it.msgId == 1 }
            if (phoneVersion != null && !versionSent) {
                // The major version is read big-endian from payload bytes 0 and 1; for example
                // 0x00 0x01 gives 1. Short payloads default to 1, and the minor version uses bytes
                // 2 and 3 the same way.
                val mj = if (phoneVersion.payload.size >= 2) {
                    ((phoneVersion.payload[0].toInt() and 0xFF) shl 8) or (phoneVersion.payload[1].toInt() and 0xFF)
                } else 1
                val mn = if (phoneVersion.payload.size >= 4) {
                    ((phoneVersion.payload[2].toInt() and 0xFF) shl 8) or (phoneVersion.payload[3].toInt() and 0xFF)
                } else 1
                val (replyMajor, replyMinor) = AaAapVersion.cappedVersionReply(mj, mn)
                val vresp = AaAapVersion.versionResponse(replyMajor, replyMinor, 0)
                io.write(vresp)
                log("$label TX VersionResponse hu=$mj.$mn reply=$replyMajor.$replyMinor ${vresp.size}B")
                // Clearing the buffer keeps later scans to bytes after the reply. The frames from
                // this pass are still checked for SSL bodies below.
                acc.reset()
                versionSent = true
                aapOk = true
            }
            val bodies = AaAapVersion.sslBodiesOf(frames)
            if (bodies.isNotEmpty()) {
                if (versionSent) {
                    sslBodies = bodies
                    break
                }
                pendingSsl = bodies
            }
            // This is measured from versionStart, not from when the reply was sent.
            if (versionSent && System.currentTimeMillis() - versionStart > 900) {
                sslBodies = pendingSsl
                break
            }
        }

        onStatus("$label · AAP version")
        try {
            if (versionSent) {
                // Keeps reading for up to 2500 ms more, starting from the bytes received after the
                // reply.
                if (sslBodies.isEmpty()) {
                    // Wait for the client's SSL bodies after the VersionResponse.
                    val acc2 = ByteArrayOutputStream().apply { write(acc.toByteArray()) }
                    val waitStart = System.currentTimeMillis()
                    do {
                        if (!io.isAlive || System.currentTimeMillis() - waitStart >= 2500) break
                        val b = io.waitDrain(80)
                        if (b.isNotEmpty()) acc2.write(b)
                        val poll = AaAapVersion.scanFrames(acc2.toByteArray(), log, "$label-AAP")
                        sslBodies = AaAapVersion.sslBodiesOf(poll)
                    } while (sslBodies.isEmpty())
                }
                aapOk = true
            } else {
                // No version request arrived in the window, so the bulk negotiation takes over
                // with a 12000 ms limit and the bytes collected so far. SSL bodies already found
                // are kept.
                val result = AaAapVersion.negotiateBulk(io, log, 12000, acc.toByteArray())
                aapOk = result.ok
                if (sslBodies.isEmpty()) sslBodies = result.sslBodies
            }
        } catch (e: Throwable) {
            // A negotiation error is only logged; TLS is still attempted.
            log("$label AAP negotiate error: ${e.message}")
        }

        // ── SSL handshake ──
        onStatus("$label · TLS")
        var ssl: AoaSslSession? = null
        try {
            ssl = AoaSslSession.fromBulk(ctx, io, log)
            // sslBodies may be empty here if none arrived in time.
            tlsOk = ssl!!.handshakeFramedBulk(io, 12000, sslBodies)
            log("$label TLS ok=$tlsOk aap=$aapOk")
        } catch (e: Throwable) {
            log("$label TLS error: ${e.message}")
        }

        // ── Post-TLS: pairing -> projection -> video gate ──
        if (tlsOk && ssl != null) {
            onStatus("$label · Amni-Drive Live")
            try {
                // The limit is 60 × 60,000 = 3,600,000 ms, one hour. The factory builds an engine
                // from the peer's spec and publishes it as the active engine.
                val post = AaPostTls.runLiveSession(
                    io,
                    ssl,
                    log,
                    60 * 60_000L,
                ) { spec ->
                    AmniProjectionEngine(
                        ctx.applicationContext,
                        spec.width,
                        spec.height,
                        spec.dpi,
                        spec.fps,
                        spec.widthMargin,
                        spec.heightMargin,
                    ).also { engine ->
                        engine.onLog = { msg -> log("$label proj $msg") }
                        ProjectionHostService.active = engine
                    }
                }
                // For example, with no discovery and 0 frames, postOk stays false.
                postOk = post.discovery || post.rxFrames > 0
                rxFrames = post.rxFrames
                notes = post.notes
                // Session over -> release the engine.
                if (ProjectionHostService.active != null) ProjectionHostService.active = null
                log("$label session end discovery=${post.discovery} videoCh=${post.videoChannel} rx=$rxFrames notes=$notes")
            } catch (e: Throwable) {
                if (ProjectionHostService.active != null) ProjectionHostService.active = null
                log("$label post-TLS error: ${e.message}")
            }
        }

        /**
         * The summary is returned even when steps failed; their flags keep their false defaults.
         */
        return SessionSummary(aapOk, tlsOk, postOk, rxFrames, notes)
    }
}
