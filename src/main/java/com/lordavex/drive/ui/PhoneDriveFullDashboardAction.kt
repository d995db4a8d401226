/*
 * Zero-argument handler that runs onFullDashboard on every invocation.
 */
package com.lordavex.drive.ui

internal class PhoneDriveFullDashboardAction(private val onFullDashboard: () -> Unit) : () -> Unit {
    override fun invoke() {
        onFullDashboard()
    }
}
