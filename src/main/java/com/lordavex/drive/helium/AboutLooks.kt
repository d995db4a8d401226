package com.lordavex.drive.helium

import android.content.Context

/** Opens the classic "LOOKS" screen. */
internal class AboutLooks(
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        // The screen is chosen by the fixed key "LOOKS".
        HeliumSettings.classic(ctx, "LOOKS")
    }
}
