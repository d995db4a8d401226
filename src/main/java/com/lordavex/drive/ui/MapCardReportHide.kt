/*
 * Hides the report panel through the caller's onShowReport(false).
 */
package com.lordavex.drive.ui

internal class MapCardReportHide(
    private val onShowReport: (Boolean) -> Unit,
) : Function0<Unit> {
    override fun invoke() {
        onShowReport(false)
    }
}
