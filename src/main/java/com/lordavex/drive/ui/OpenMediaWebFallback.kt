/*
 * Binds one web entry to the fallback callback, so each call passes w.
 */
package com.lordavex.drive.ui

internal class OpenMediaWebFallback(private val onOpenWebFallback: (WebAppEntry) -> Unit, private val w: WebAppEntry) : Function0<Unit> {
    override fun invoke() {
        onOpenWebFallback(w)
    }
}
