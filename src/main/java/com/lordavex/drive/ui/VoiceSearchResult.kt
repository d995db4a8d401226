/*
 * Acts on a spoken voice result: it launches the first app whose label matches, otherwise it fills
 * the search query, and both paths clear the voice status and hide the keyboard.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry

internal class VoiceSearchResult(private val apps: List<AppEntry>, private val onLaunch: (AppEntry) -> Unit, private val voiceStatus: MutableState<String?>, private val showKb: MutableState<Boolean>, private val query: MutableState<String>) : (String?) -> Unit {
    override fun invoke(invoke: String?) {
        val spoken = invoke
        // Null or blank speech changes nothing.
        if (spoken.isNullOrBlank()) return
        val term = spoken.trim()
        apps.firstOrNull { it.label.equals(term, true) }?.let {
            setVoiceStatus(voiceStatus, null)
            setShowKb(showKb, false)
            onLaunch(it)
            return
        } ?: apps.firstOrNull { it.label.contains(term, true) }?.let {
            setVoiceStatus(voiceStatus, null)
            setShowKb(showKb, false)
            onLaunch(it)
            return
        }
        setQuery(query, term)
        setVoiceStatus(voiceStatus, null)
        setShowKb(showKb, false)
    }
}
