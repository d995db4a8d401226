package com.lordavex.drive.ui

/** Requests MediaSession access through the bridge. */
internal class RequestMediaAccess(private val ctx: android.content.Context) : () -> Unit {
    /**
     * Each invocation calls requestAccess with the given context.
     */
    override fun invoke() { com.lordavex.drive.media.MediaSessionBridge.requestAccess(ctx) }
}
