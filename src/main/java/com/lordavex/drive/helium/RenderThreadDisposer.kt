package com.lordavex.drive.helium

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService

/** The [DisposableEffectResult] returned on dispose: shuts down the Helium render worker thread
 *  when the drum composable leaves composition. */
internal class RenderThreadDisposer(private val renderThread: ExecutorService) : DisposableEffectResult {
    override fun dispose() {
        // Queued renders may still finish, but the executor accepts no new tasks after this.
        renderThread.shutdown()
    }
}
