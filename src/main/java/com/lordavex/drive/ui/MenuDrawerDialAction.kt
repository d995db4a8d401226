/*
 * Callback that opens the system dialer in a new task, then closes through onClose.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.ColumnScope

internal class MenuDrawerDialAction(
    private val thisColumn: ColumnScope,
    private val onClose: () -> kotlin.Unit,
    private val ctx: Context,
) : () -> kotlin.Unit {

    override fun invoke() {
        // Failures to start the activity are swallowed, so onClose still runs.
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        onClose()
    }
}
