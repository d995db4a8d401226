package com.lordavex.drive.ui

import android.content.Context

/**
 * Builds a fresh VoiceModePrefsCopy on each invoke, from the same captured id.
 */
internal class PrefsUpdateVoiceMode(
    private val ctx: Context,
    private val hostIsLight: Boolean,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        AmniMapStudio.update(ctx, hostIsLight, VoiceModePrefsCopy(id))
    }
}
