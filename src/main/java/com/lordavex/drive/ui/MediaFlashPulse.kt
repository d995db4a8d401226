package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.delay

/** When the media pulse fires, raise the media flash and go to the home page, then drop the highlight. */
internal suspend fun mediaFlashPulse(
    mediaPulse: State<Long>, mediaFlash: MutableState<Boolean>,
    page: MutableState<DrivePage>,
) {
    // Zero means no pulse has fired yet. Any positive value raises the flash for 1.2 s.
    if (mediaPulse.value > 0L) {
        mediaFlash.value = true
        page.value = DrivePage.HOME
        delay(1200)
        mediaFlash.value = false
    }
}
