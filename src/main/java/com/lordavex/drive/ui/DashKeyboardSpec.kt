package com.lordavex.drive.ui

/**
 * Everything the keyboard needs, with **no dependency on app state**. The host packs it from
 * its own state + callbacks; the surface then renders it.
 */
data class DashKeyboardSpec(
    val id: String,
    val preview: String,
    val voiceStatus: String?,
    val placeholder: String,
    val enterLabel: String,
    val isMapMode: Boolean = false,
    val onText: (String) -> Unit,
    val onBackspace: () -> Unit,
    val onClear: (() -> Unit)? = null,
    val onEnter: () -> Unit,
    val onAutoGo: (() -> Unit)? = null,
    val onVoice: (() -> Unit)? = null,
    val onClose: () -> Unit,
)
