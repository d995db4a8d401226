/*
 * Callback that only forwards to the supplied bug-report handler.
 */
package com.lordavex.drive.ui

internal class MenuDrawerReportBug(
    private val onReportBug: () -> kotlin.Unit,
) : () -> kotlin.Unit {

    override fun invoke() {
        onReportBug()
    }
}
