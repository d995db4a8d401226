package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent

import com.lordavex.drive.MainActivity

/**
 * Callback that brings MainActivity forward with the tutorial extra set.
 */
class OpenTutorialAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // CLEAR_TOP finishes activities above an existing MainActivity in the task.
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java)
                .putExtra("amni_open_tutorial", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        )
    }
}
