/*
 * Suspending handler that stores its flag via setLargeTargets within the caller's coroutine; the
 * scope argument goes unused.
 */
package com.lordavex.drive.ui

import kotlinx.coroutines.CoroutineScope

internal class LooksPaneLargeTargets(
  private val themes: ThemeStore,
  private val enabled: Boolean
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) { themes.setLargeTargets(enabled) }

}
