/*
 * Zero-argument handler that runs onOpenSettings on every invocation.
 */
package com.lordavex.drive.ui

internal class PhoneDriveSettingsAction(private val onOpenSettings: () -> Unit) : () -> Unit {
    override fun invoke() {
        onOpenSettings()
    }
}
