package com.lordavex.drive.helium

import android.content.Context
import android.content.Intent
import com.lordavex.drive.MainActivity

/** Opens the tutorial: launches [MainActivity] with the tutorial extra set,
 * clearing the activities above it. */
internal class AboutTutorial(
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        // If MainActivity is already in the task, CLEAR_TOP finishes the activities above it.
        HeliumSettings.open(
            ctx,
            Intent(ctx, MainActivity::class.java)
                .putExtra("amni_open_tutorial", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
        )
    }
}
