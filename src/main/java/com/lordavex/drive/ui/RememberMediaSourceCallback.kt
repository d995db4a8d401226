/*
 * Turns audio playback configuration changes into two Compose states: whether music is active, and
 * a label for the playing source.
 */
package com.lordavex.drive.ui

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration

class RememberMediaSourceCallback internal constructor(
    private val am: AudioManager,
    private val playing: androidx.compose.runtime.MutableState<Boolean>,
    private val label: androidx.compose.runtime.MutableState<String>
) : AudioManager.AudioPlaybackCallback() {
    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>?) {
        val pkgs = (configs ?: emptyList())
            .mapNotNull { cfg ->
                runCatching {
                    // getClientPackageName is looked up by name; a missing method or a failed call yields null.
                    val m = cfg.javaClass.methods.firstOrNull { it.name == "getClientPackageName" && it.parameterCount == 0 }
                    (m?.invoke(cfg) as? String)?.takeIf { it.isNotBlank() }
                }.getOrNull()
            }
            .distinct()
        // This value comes from the AudioManager rather than the configuration list, so it can be
        // true while no package was found.
        playing.value = am.isMusicActive
        // The first match wins: the first check, then the first package's last dot segment
        // capitalised (com.example.player gives Player), then text chosen by isMusicActive.
        label.value = when {
            pkgs.any { it.contains("spotify", ignoreCase = true) } -> "Spotify"
            pkgs.isNotEmpty() -> pkgs.first().substringAfterLast('.').replaceFirstChar { it.uppercase() }
            am.isMusicActive -> "Music playing"
            else -> "No active music"
        }
    }
}
