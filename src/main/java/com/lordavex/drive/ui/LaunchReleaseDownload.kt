/*
 * Launches the release download-and-install in the given scope and returns at once, so cancelling
 * that scope cancels the job.
 */
package com.lordavex.drive.ui

import android.content.Context
import com.lordavex.drive.update.OtaUpdater
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun launchReleaseDownload(scope: CoroutineScope, context: Context, rel: OtaUpdater.RemoteRelease) {
        scope.launch { downloadReleaseJob(context, rel) }
    }
