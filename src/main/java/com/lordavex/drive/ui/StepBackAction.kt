/*
 * Moves the wizard step index back by one by writing to the shared MutableIntState.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableIntState

internal class StepBackAction(private val stepDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        val dec = stepDelegate.intValue - 1
        stepDelegate.intValue = dec
    }
}
