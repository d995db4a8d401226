package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.wire.AaCertStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class CertCheckClick(private val scope: CoroutineScope, private val certBusy: MutableState<Boolean>, private val ctx: Context, private val certStatus: MutableState<AaCertStore.CertStatus>) :
        () -> Unit {
    override fun invoke() {
        // Ignore taps while a check is already running.
        if (!certBusy.value) {
            // Set before launching so a second tap that arrives before the IO coroutine starts is
            // still ignored.
            certBusy.value = true
            scope.launch(Dispatchers.IO) { certCheck(ctx, certBusy, certStatus) }
        }
    }
}

/** Downloads the head-unit certificate, then shows the store's status and clears the busy flag. */
internal suspend fun certCheck(ctx: Context, certBusy: MutableState<Boolean>, certStatus: MutableState<AaCertStore.CertStatus>) {
    AaCertStore.downloadFromIscle(ctx)
    withContext(Dispatchers.Main) {
        certStatus.value = AaCertStore.status(ctx)
        certBusy.value = false
    }
}
