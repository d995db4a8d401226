package com.lordavex.drive.helium

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.util.concurrent.ExecutorService

/** The [DisposableEffect] block - returns the [RenderThreadDisposer] that stops the render
 *  worker on dispose. */
internal class RenderThreadEffect(private val renderThread: ExecutorService) :
    (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * The scope is unused. There is no setup, only the disposer bound to this executor.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult = RenderThreadDisposer(renderThread)
}
