/*
 * Suspend effect body that overwrites the page state with initialPage whenever it runs.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

internal suspend fun dashboardInitialPageEffect(initialPage: DrivePage, page: MutableState<DrivePage>) {
    page.value = initialPage
}
