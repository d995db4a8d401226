package com.lordavex.drive.helium

import com.lordavex.drive.ui.ThemeStore
import com.lordavex.drive.ui.UiTheme

/** Sets the chosen accent colour, or clears it when that colour is already set. */
class AccentSetter(
    private val store: ThemeStore,
    private val theme: UiTheme,
) {
    suspend operator fun invoke(i: Int) {
        val clicked = HeliumSettings.ACCENTS[i].first
        // True when no accent is set or a different one is set, so clicking the current accent
        // clears it.
        val currentlyOverridden = theme.accent?.let { it != clicked } ?: true
        store.setAccent(
            if (currentlyOverridden) clicked else null,
        )
    }
}
