package com.lordavex.drive.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.update.OtaUpdater

/**
 * Hosts the settings screen, themed from the app's theme store.
 */
class SettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as AmniDriveApp
        // Draw behind the system bars too; screens pad themselves (see Modifier.safeScreen).
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // A missing or unknown EXTRA_TAB falls back to Looks.
        val explicitTab = intent.hasExtra(EXTRA_TAB)
        // valueOf is case-sensitive and throws on an unmatched name; runCatching turns that into
        // null.
        val initialTab = runCatching { intent.getStringExtra(EXTRA_TAB)?.let { SettingsPage.valueOf(it) } }
            .getOrNull() ?: SettingsPage.LOOKS
        setContent {
            // UiTheme() is shown until the store first emits; collection pauses while the activity
            // is below STARTED.
            val theme by app.themeStore.theme.collectAsStateWithLifecycle(initialValue = UiTheme())
            AmniDriveTheme(palette = rememberPalette(theme)) {
                SettingsScreen(app.configStore, app.themeStore, theme, initialTab, explicitTab, onBack = { finish() })
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the installed-version state and continue a pending install once installs are allowed.
        OtaUpdater.refreshInstalled(this)
        // Rechecked on every resume because the user can grant install permission in system
        // settings and return here.
        if (packageManager.canRequestPackageInstalls()) OtaUpdater.resumePendingInstall(this)
    }

    companion object {
        /**
         * The value must be a SettingsPage constant name.
         */
        const val EXTRA_TAB = "amni_settings_tab"
    }
}
