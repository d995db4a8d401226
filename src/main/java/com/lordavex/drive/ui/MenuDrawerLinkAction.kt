/*
 * Callback that launches LinkActivity and then runs onClose; NEW_TASK lets a non-activity context
 * start it.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent

import androidx.compose.foundation.layout.ColumnScope

import com.lordavex.drive.LinkActivity

internal class MenuDrawerLinkAction(
    private val thisColumn: ColumnScope,
    private val onClose: () -> kotlin.Unit,
    private val ctx: Context,
) : () -> kotlin.Unit {

    override fun invoke() {
        // Any launch exception is discarded, so onClose still runs.
        runCatching {
            ctx.startActivity(Intent(ctx, LinkActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        onClose()
    }
}
