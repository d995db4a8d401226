/*
 * A no-argument callback that calls CarMirror.askTouch with its captured context each time it
 * runs.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.launcher.CarMirror

internal class AskTouchAction(private val ctx: Context) : () -> Unit {
    override fun invoke() = CarMirror.askTouch(ctx)
}
