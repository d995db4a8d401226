/*
 * Sets userTab to 0, the value PhoneDriveTabsContent shows as DIRECTIONS.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal class PhoneDriveTabDirections(private val userTab: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        userTab.value = 0
    }
}
