package com.lordavex.drive.ui

import android.content.Context
import android.content.Intent

import com.lordavex.drive.MainActivity
import androidx.compose.runtime.MutableState

/**
 * Callback that brings MainActivity forward with the tutorial extra set.
 */
class OpenTutorialAction(private val ctx: Context) : () -> Unit {
    override fun invoke() {
        // CLEAR_TOP finishes activities above an existing MainActivity in the task; NEW_TASK lets
        // a non-activity context start it.
        ctx.startActivity(
            Intent(ctx, MainActivity::class.java)
                .putExtra("amni_open_tutorial", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

private class MenuOpenTutorialAction(
    private val onOpenTutorial: () -> Unit,
    private val menuOpen: MutableState<Boolean>
) : () -> Unit {
    /**
     * The menu is closed before the tutorial callback runs.
     */
    override fun invoke() { menuOpen.value = false; onOpenTutorial() }
}
