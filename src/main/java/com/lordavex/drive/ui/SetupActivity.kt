package com.lordavex.drive.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lordavex.drive.config.ConfigStore

/**
 * Hosts the setup wizard (Settings › About › Setup guide), themed from the theme store; the wizard's
 * finish or skip closes it.
 */
class SetupActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both stores sit on the process-wide DataStores, so they see what the rest of the app wrote.
        val themeStore = ThemeStore(applicationContext)
        val configStore = ConfigStore(applicationContext)
        // Draw behind the system bars too; the wizard pads itself (see Modifier.safeScreen).
        WindowCompat.setDecorFitsSystemWindows(window, false)
        setContent {
            val theme by themeStore.theme.collectAsStateWithLifecycle(initialValue = UiTheme())
            AmniDriveTheme(palette = rememberPalette(theme)) {
                OnboardingWizard(theme, themeStore, configStore, onFinish = { finish() })
            }
        }
    }
}
