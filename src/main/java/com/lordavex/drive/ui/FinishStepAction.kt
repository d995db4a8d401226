/*
 * Next/finish handler for a step wizard: it advances the shared step index until the last title,
 * then saves onboarding as completed and calls onFinish.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableIntState
import com.lordavex.drive.config.ConfigStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FinishStepAction(
    private val stepTitles: List<String>,
    private val scope: CoroutineScope,
    private val onFinish: () -> Unit,
    private val stepDelegate: MutableIntState,
    private val configStore: ConfigStore,
) : () -> Unit {
    override fun invoke() {
        // With three titles (lastIndex 2), steps 0 and 1 advance and step 2 finishes.
        if (stepDelegate.intValue < stepTitles.lastIndex) {
            val inc = stepDelegate.intValue + 1
            stepDelegate.intValue = inc
        } else {
            scope.launch { configStore.setOnboardingCompleted(true) }
            // onFinish runs right away, without waiting for the launched save.
            onFinish()
        }
    }
}
