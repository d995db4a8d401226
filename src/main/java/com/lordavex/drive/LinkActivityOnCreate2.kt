package com.lordavex.drive

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.lordavex.drive.ui.AmniDriveTheme
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.ui.rememberPalette

internal class LinkActivityOnCreate2(private val app: AmniDriveApp, private val role: String, private val activity: LinkActivity) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            // Shows a default UiTheme() until the store emits; collection pauses while the
            // lifecycle is below STARTED.
            val ui by app.themeStore.theme.collectAsStateWithLifecycle(initialValue = UiTheme())
            AmniDriveTheme(rememberPalette(ui)) {
                // Any role other than "host" or "recv" falls back to the picker.
                when (role) {
                    "host" -> activity.HostScreen(app, ui)
                    "recv" -> activity.RecvScreen()
                    else -> activity.PickScreen()
                }
            }
        }
}
