/*
 * Runs a voice search and shows each status in HeliumSettings.msg; null or blank results leave it
 * unchanged.
 */
package com.lordavex.drive.helium

import android.content.Context
import com.lordavex.drive.voice.VoiceSearch

fun heliumWireVoice(ctx: Context) {
    VoiceSearch.listen(
        ctx,
        onStatus = { HeliumSettings.msg = "Voice: $it" },
        onResult = { q -> if (!q.isNullOrBlank()) HeliumSettings.msg = "Heard: \"$q\"" }
    )
}
