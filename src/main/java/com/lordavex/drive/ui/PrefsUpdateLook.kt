/*
 * Packs a look change into a no-argument action: each invoke passes AmniMapStudio.update a fresh
 * LookPrefsCopy, which sets only look.
 */
package com.lordavex.drive.ui

import android.content.Context

internal class PrefsUpdateLook(
    private val ctx: Context,
    private val hostIsLight: Boolean,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        AmniMapStudio.update(ctx, hostIsLight, LookPrefsCopy(id))
    }
}
