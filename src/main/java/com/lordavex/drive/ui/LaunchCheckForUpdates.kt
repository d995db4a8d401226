/*
 * Starts the update check in the caller's scope without waiting, so cancelling that scope cancels
 * the check.
 */
package com.lordavex.drive.ui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchCheckForUpdates(scope: CoroutineScope, context: Context) {
        scope.launch { checkForUpdatesJob(context) }
    }
