/*
 * Boolean callback that stores its argument directly in the shared report state, so the caller
 * picks visibility.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

/** Shows or hides the report. */
internal class SetShowReportAction(
    private val showReportDelegate: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(show: Boolean) { showReportDelegate.value = show }
}
