/*
 * Marks mirroring as opted in, opens the app by its package name through CarMirror, and then calls
 * CarEngine.autoStart.
 */
package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.launcher.CarEngine
import com.lordavex.drive.launcher.CarMirror

internal class OpenAppAction(
    private val ctx: Context,
    private val app: AppEntry,
    private val optInMirror: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        optInMirror.value = true
        CarMirror.open(ctx, app.packageName)
        CarEngine.autoStart()
    }
}
