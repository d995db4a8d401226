/*
 * Wraps onOpenSettings as a function object; each invoke calls it once.
 */
package com.lordavex.drive.helium

internal class OpenSettingsAction(private val onOpenSettings: () -> Unit) : () -> Unit {
    override fun invoke() = onOpenSettings()
}
