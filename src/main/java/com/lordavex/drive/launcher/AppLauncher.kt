package com.lordavex.drive.launcher

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display

/**
 * Launches an installed app, optionally onto a specific display ([displayId]).
 *
 * When the requested display is missing or private, the launch goes to the
 * default display instead.
 */
class AppLauncher(private val context: Context) {

    /** @return true if a launch intent was dispatched. */
    fun launch(entry: AppEntry, displayId: Int? = null): Boolean {
        // Without a launch intent nothing is dispatched, so audible apps lacking one return false
        // here.
        val base = context.packageManager.getLaunchIntentForPackage(entry.packageName) ?: return false
        // NEW_TASK is required when starting from a non-Activity context.
        base.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

        // Target the display only if it exists and isn't private; otherwise
        // the launch stays on the default display.
        val target = displayId?.takeIf { id ->
            id >= 0 && run {
                val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
                // A missing service or unknown id rejects the display, so the launch falls back to
                // the default.
                val d = dm?.getDisplay(id) ?: return@run false
                d.flags and KEEPOUT_FLAGS == 0
            }
        }
        // Null options leave display choice to the system.
        val options = target?.let { ActivityOptions.makeBasic().setLaunchDisplayId(it).toBundle() }

        // A failed start is logged and reported as false instead of thrown.
        return runCatching {
            context.startActivity(base, options)
            Log.i(TAG, "launch ${entry.packageName} display=$target (req=$displayId)")
            true
        }.getOrElse {
            Log.w(TAG, "launch fail ${entry.packageName} display=$target ${it.message}")
            false
        }
    }

    companion object {
        private const val TAG = "Amni.Launch"

        // Displays carrying this flag are not used as launch targets.
        private const val KEEPOUT_FLAGS = Display.FLAG_PRIVATE
    }
}
