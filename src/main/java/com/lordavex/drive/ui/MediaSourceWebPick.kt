/*
 * Callback bound to one web entry, which it passes to the pick handler when invoked.
 */
package com.lordavex.drive.ui

internal class MediaSourceWebPick(
    private val onPickWeb: (WebAppEntry) -> kotlin.Unit,
    private val web: WebAppEntry,
) : () -> kotlin.Unit {

    override fun invoke() {
        onPickWeb(web)
    }
}
