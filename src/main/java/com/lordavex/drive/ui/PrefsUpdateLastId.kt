package com.lordavex.drive.ui

import android.content.Context

/**
 * Builds a fresh LastIdPrefsCopy on each invoke, from the same captured id.
 */
internal class PrefsUpdateLastId(
    private val ctx: Context,
    private val hostIsLight: Boolean,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        AmniMapStudio.update(ctx, hostIsLight, LastIdPrefsCopy(id))
    }
}
