package com.lordavex.drive.helium

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

/**
 * Asks for the home-screen role where possible, or opens the system home settings.
 */
internal class AboutRoleHome(
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        // Ask for the HOME role where it exists; otherwise fall back to the home settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // ROLE_SERVICE exists only from Q on, so this lookup stays inside the version check.
            val roles = ctx.getSystemService(Context.ROLE_SERVICE) as RoleManager
            if (roles.isRoleAvailable(RoleManager.ROLE_HOME)) {
                val ask = roles.createRequestRoleIntent(RoleManager.ROLE_HOME)
                HeliumSettings.open(ctx, ask)
                return
            }
        }
        // Reached below Q, or when the HOME role is unavailable.
        HeliumSettings.open(ctx, Intent(Settings.ACTION_HOME_SETTINGS))
    }
}
