package com.lordavex.drive.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lordavex.drive.wire.AaCertStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
