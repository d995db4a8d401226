/*
 * Adapts the onInstallNow callback into a function object that forwards each call.
 */
package com.lordavex.drive.ui

private class InstallNowAction(private val onInstallNow: () -> Unit) : () -> Unit {
    override fun invoke() = onInstallNow()
}
