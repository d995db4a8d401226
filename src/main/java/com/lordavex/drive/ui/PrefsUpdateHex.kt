/*
 * Packs a paintHex change into a no-argument action: each invoke passes AmniMapStudio.update a
 * fresh HexPrefsCopy, which sets only paintHex.
 */
package com.lordavex.drive.ui

import android.content.Context

internal class PrefsUpdateHex(
    private val ctx: Context,
    private val hostIsLight: Boolean,
    private val hex: Long,
) : () -> Unit {
    override fun invoke() {
        AmniMapStudio.update(ctx, hostIsLight, HexPrefsCopy(hex))
    }
}
