package com.lordavex.drive

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lordavex.drive.helium.HeliumDriveView
import com.lordavex.drive.ui.Dash
import com.lordavex.drive.ui.ProvideDashLook
import com.lordavex.drive.ui.DriveDash
import com.lordavex.drive.ui.PermissionWalkthrough
import com.lordavex.drive.ui.SettingsActivity
import com.lordavex.drive.update.OtaUpdater
import com.lordavex.drive.wire.AoaProbeService
import com.lordavex.drive.wire.ProjectionHostService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home surface:
 *  - `walk` set     → PermissionWalkthrough
 *  - `appsOpen` set → HeliumDriveView (apps list)
 *  - otherwise      → DriveDash
 *
 * Saved state keeps the user on the same surface across an Activity recreate.
 */
class MainActivity : ComponentActivity() {
    // Created in onCreate; handed to the HeliumDriveView.
    private lateinit var controller: DriveController
    private var driveView: HeliumDriveView? = null
    // Set by EXTRA_TUTORIAL; passed to the HeliumDriveView.
    private var forceTut = false
    /**
     * Stays false until the config read launched in applyDriveIntent finishes. It is also read
     * from onWindowFocusChanged, so focus changes before then do not hide the bars.
     */
    @Volatile private var huMode = false
    // Held as compose state so changes recompose the home surface.
    private var walk by mutableStateOf(false)
    // When true, the HeliumDriveView is shown instead of the dash.
    private var appsOpen by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: content draws behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val app = application as AmniDriveApp
        controller = DriveController(this, app.configStore)

        // Start location tracking right away when fine location is already
        // granted; otherwise the walkthrough starts it once it finishes.
        val granted = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (granted) app.tracker.start()

        // On recreation restore walk + appsOpen from saved instance state.
        // Otherwise show the walkthrough unless Dash reports it as walked.
        walk = savedInstanceState?.getBoolean("amni_open_walkthrough")
            ?: !Dash.walked(this)
        // These saved-state keys share strings with EXTRA_WALKTHROUGH and EXTRA_PAGE. They live in
        // the instance-state Bundle, not in intent extras, so the two do not mix.
        appsOpen = savedInstanceState?.getBoolean("amni_page") ?: false

        setContent {
            // Location from the app's tracker, handed to DriveDash.
            val loc by app.tracker.location.collectAsStateWithLifecycle()
            // Back is intercepted only on the apps surface, where it returns to the dash.
            // Elsewhere back behaves as usual.
            BackHandler(enabled = appsOpen) { appsOpen = false }

            ProvideDashLook {
                // Branch order sets priority: the walkthrough wins over the apps surface even when
                // both flags are true.
                when {
                    walk -> PermissionWalkthrough {
                        walk = false
                        // Walkthrough finished: start tracking and refresh the AOA probe.
                        app.tracker.start()
                        AoaProbeService.refreshForeground(this)
                        // Record onboarding as completed.
                        lifecycleScope.launch { app.configStore.setOnboardingCompleted(true) }
                    }
                    // The factory runs once each time this branch enters composition. Leaving it
                    // (appsOpen or walk changing) triggers onRelease, so the host is started and
                    // destroyed once per visit.
                    appsOpen -> AndroidView(
                        factory = { ctx ->
                            HeliumDriveView(ctx, controller, forceTut).also { v ->
                                forceTut = false
                                driveView = v
                                v.startHost()
                            }
                        },
                        onRelease = { v -> v.destroyHost(); driveView = null },
                    )
                    else -> DriveDash(
                        loc = loc,
                        onLaunchApps = { appsOpen = true },    // apps list
                        onLaunchSettings = {                    // SettingsActivity
                            startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                        },
                        onShowOnboarding = { walk = true },    // re-runs the walkthrough
                    )
                }
            }
        }

        // Runs after setContent, so any walk or appsOpen change it makes recomposes the surface
        // that was just set up.
        applyDriveIntent(intent)
    }

    // Persist walk + appsOpen so an Activity recreate (e.g. rotation) keeps
    // the user on the same surface.
    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        out.putBoolean("amni_open_walkthrough", walk)
        out.putBoolean("amni_page", appsOpen)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes getIntent return the newest intent rather than the one that first created the
        // activity.
        setIntent(intent)
        applyDriveIntent(intent)
    }

    // Restart tracking and check for updates each time the activity becomes visible.
    override fun onStart() {
        super.onStart()
        (application as AmniDriveApp).tracker.start()

        lifecycleScope.launch { OtaUpdater.checkOnForeground(this@MainActivity) }
    }

    override fun onResume() {
        super.onResume()
        // Refresh the installed-version state and the apps list, then resume a
        // pending install once installing unknown apps is allowed.
        OtaUpdater.refreshInstalled(this)
        // driveView is non-null only while the apps surface is composed, so the list is refreshed
        // only when it is visible.
        driveView?.refreshApps()
        // This call returns true only once the user has allowed installs from this app. Checking
        // it in onResume lets a pending install continue after the user comes back from that
        // settings screen.
        if (packageManager.canRequestPackageInstalls()) {
            OtaUpdater.resumePendingInstall(this)
        }
    }

    override fun onDestroy() {
        // Stops the host before the Activity is torn down. Clearing driveView keeps onResume from
        // touching a destroyed view.
        driveView?.destroyHost(); driveView = null
        super.onDestroy()
    }

    private fun applyDriveIntent(intent: Intent?) {
        if (intent?.getBooleanExtra(EXTRA_WALKTHROUGH, false) == true) {
            intent.removeExtra(EXTRA_WALKTHROUGH)
            walk = true
        }
        // Open the apps surface with the tutorial forced.
        if (intent?.getBooleanExtra(EXTRA_TUTORIAL, false) == true) {
            intent.removeExtra(EXTRA_TUTORIAL)
            // forceTut is read only when the AndroidView factory runs. If the apps surface is
            // already showing, setting it changes nothing until the view is created again.
            forceTut = true
            appsOpen = true
        }
        // Open Settings on the Updates tab; the extra is cleared so it doesn't re-fire.
        if (intent?.getBooleanExtra(EXTRA_OPEN_OTA, false) == true) {
            intent.removeExtra(EXTRA_OPEN_OTA)
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra("amni_settings_tab", "UPDATES"),
            )
        }
        // ACTION_OWN_STACK alone enables drive mode, even without EXTRA_DRIVE_MODE.
        if (intent?.getBooleanExtra(EXTRA_DRIVE_MODE, false) == true ||
            intent?.action == ACTION_OPEN_NAV ||
            intent?.action == ACTION_OWN_STACK
        ) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // setShowWhenLocked and setTurnScreenOn exist from API 27; older releases use the
            // window flags instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            } else {
                @Suppress("DEPRECATION")
                window.addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                )
            }
            // Go immersive when the HU fullscreen preference is set; it is read
            // asynchronously and defaults to on if the config can't be read.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            lifecycleScope.launch {
                huMode = try {
                    (application as AmniDriveApp).configStore.config.first().huFullscreen
                } catch (_: Throwable) { true }
                if (huMode) applyImmersive()
            }
        }
        // Start the projection host; failures are ignored.
        if (intent?.getBooleanExtra(EXTRA_START_PROJECTION, false) == true ||
            intent?.action == ACTION_OWN_STACK
        ) {
            // Projection and AOA are wrapped separately, so a failure starting one does not stop
            // the other.
            runCatching {
                ProjectionHostService.start(this)
            }
        }
        // Claim the AOA link; failures are ignored.
        if (intent?.getBooleanExtra(EXTRA_START_AOA, false) == true ||
            intent?.action == ACTION_OWN_STACK
        ) {
            runCatching {
                AoaProbeService.claim(this)
            }
        }
        // The manifest's accessory filter delivers an attached accessory here; the probe claims it.
        if (intent?.action == UsbManager.ACTION_USB_ACCESSORY_ATTACHED) {
            runCatching {
                @Suppress("DEPRECATION")
                AoaProbeService.onAttach(this, intent.getParcelableExtra<UsbAccessory>(UsbManager.EXTRA_ACCESSORY))
            }
        }
    }

    private fun applyImmersive() {
        val c = WindowInsetsControllerCompat(window, window.decorView)
        // Swiping shows the bars temporarily, and they hide again without the user leaving
        // immersive mode.
        c.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        c.hide(WindowInsetsCompat.Type.systemBars())
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Bars come back when focus leaves, for example for a dialog or the notification shade.
        // Hiding them again on every focus gain keeps HU mode immersive.
        if (hasFocus && huMode) applyImmersive()
    }

    /**
     * EXTRA_WALKTHROUGH, EXTRA_TUTORIAL and EXTRA_OPEN_OTA are removed once handled. The
     * drive-mode, projection and AOA triggers are not removed, so they apply again whenever the
     * same intent is passed to applyDriveIntent.
     */
    companion object {
        /**
         * Marks an intent as a drive-mode launch (screen kept on, shown over
         * the lock screen, immersive when the HU fullscreen preference is set).
         */
        const val EXTRA_DRIVE_MODE = "amni_drive_mode"
        /** Opens SettingsActivity on the Updates tab. */
        const val EXTRA_OPEN_OTA = "amni_open_ota"
        /** Page hint; the intent builders set it to `"nav"`. */
        const val EXTRA_PAGE = "amni_page"
        /**
         * Intent extras that start projection and claim the AOA link, e.g.
         *   adb shell am start -n com.lordavex.drive/.MainActivity \
         *       --ez amni_start_projection true --ez amni_start_aoa true
         */
        const val EXTRA_START_PROJECTION = "amni_start_projection"
        const val EXTRA_START_AOA = "amni_start_aoa"
        /** Re-opens the permission walkthrough. Forces `walk = true`. */
        const val EXTRA_WALKTHROUGH = "amni_open_walkthrough"
        /**
         * Opens the apps surface with [forceTut] set, so the HeliumDriveView
         * is created with the tutorial forced.
         */
        const val EXTRA_TUTORIAL = "amni_open_tutorial"
        /** Opens the app in drive mode. */
        const val ACTION_OPEN_NAV = "com.lordavex.drive.action.OPEN_NAV"
        /**
         * Drive mode like [ACTION_OPEN_NAV], plus [EXTRA_START_PROJECTION]
         * (start the projection host) and [EXTRA_START_AOA] (claim the AOA
         * link) in a single intent.
         */
        const val ACTION_OWN_STACK = "com.lordavex.drive.action.OWN_STACK"

        /** Build an intent that opens the app in drive mode. */
        fun openNavIntent(from: Context): Intent =
            Intent(from, MainActivity::class.java)
                .setAction(ACTION_OPEN_NAV)
                .putExtra(EXTRA_PAGE, "nav")
                .putExtra(EXTRA_DRIVE_MODE, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )

        /**
         * [ACTION_OWN_STACK] intent: drive mode plus the projection and AOA
         * one-shots.
         */
        fun ownStackIntent(from: Context): Intent =
            Intent(from, MainActivity::class.java)
                .setAction(ACTION_OWN_STACK)
                .putExtra(EXTRA_PAGE, "nav")
                .putExtra(EXTRA_DRIVE_MODE, true)
                .putExtra(EXTRA_START_PROJECTION, true)
                .putExtra(EXTRA_START_AOA, true)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT,
                )
    }
}
