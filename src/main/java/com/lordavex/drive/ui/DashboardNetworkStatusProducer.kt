/*
 * Feeds a Compose produceState scope with whether any active network exists, for as long as the
 * producing coroutine runs.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.net.ConnectivityManager
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.delay

internal class DashboardNetworkStatusProducer(private val ctx: Context) {
    // Polls for an active network every 3 seconds.
    suspend fun invoke(scope: ProduceStateScope<Boolean>) {
        val cm =
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as
                        ConnectivityManager
        // The loop only ends when the coroutine is cancelled, which delay observes.
        while (true) {
            scope.value = cm.activeNetwork != null
            delay(3000)
        }
    }
}
