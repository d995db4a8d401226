/*
 * Starts the OTA install on navScope without waiting for it to finish. It then sets launchHint
 * straight away, to one message when carSurface is true and to another otherwise.
 */
package com.lordavex.drive.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OtaTriggerAction(private val navScope: CoroutineScope, private val carSurface: Boolean, private val ctxRoot: Context, private val launchHint: MutableState<String?>) {
    operator fun invoke() { navScope.launch { OtaInstallAction(ctxRoot)() }; launchHint.value = if (carSurface) "⬆ Update installer opened on phone" else "⬆ Preparing update…" }
}
