/*
 * Wraps an activity-result launcher as a plain function that requests several permissions at once,
 * with results delivered to the launcher's callback.
 */
package com.lordavex.drive.ui

import androidx.activity.compose.ManagedActivityResultLauncher

internal class PermissionRequest(
    private val permLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) : (Array<String>) -> Unit {
    override fun invoke(perms: Array<String>) {
        permLauncher.launch(perms)
    }
}
