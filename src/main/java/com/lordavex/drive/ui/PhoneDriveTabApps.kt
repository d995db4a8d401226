/*
 * Sets userTab to 1, the value PhoneDriveTabsContent shows as APPS & MEDIA.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class PhoneDriveTabApps(private val userTab: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        userTab.value = 1
    }
}
