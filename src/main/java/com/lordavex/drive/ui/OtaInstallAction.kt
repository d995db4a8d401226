/*
 * Runs OtaUpdater's primary install action with ctxRoot; call it from a coroutine.
 */
package com.lordavex.drive.ui

import android.content.Context

import com.lordavex.drive.update.OtaUpdater

class OtaInstallAction(private val ctxRoot: Context) {
    suspend operator fun invoke() { OtaUpdater.installPrimaryAction(ctxRoot) }
}
