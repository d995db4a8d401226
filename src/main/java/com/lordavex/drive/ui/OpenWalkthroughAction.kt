package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent

import com.lordavex.drive.MainActivity

/**
 * Callback that brings MainActivity forward with the walkthrough extra set.
 */
class OpenWalkthroughAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // CLEAR_TOP finishes activities above an existing MainActivity in the task; NEW_TASK lets
        // a non-activity context start it.
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java)
                .putExtra("amni_open_walkthrough", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
