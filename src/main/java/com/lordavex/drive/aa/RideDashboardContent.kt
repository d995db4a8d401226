package com.lordavex.drive.aa

import android.location.Location
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.DriveController
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.ui.DrivePage
import com.lordavex.drive.ui.UiTheme
import com.lordavex.drive.weather.WeatherNow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ride-mode dashboard content. Reads the current ride state and wires the
 * dashboard's navigation, drive and settings callbacks to the controller,
 * the config and the theme store.
 */
internal class RideDashboardContent(
    private val app: AmniDriveApp,
    private val initialPage: DrivePage,
    private val surfaceDisplayId: Int?,
    private val appsState: MutableState<List<AppEntry>>,
    private val cfgState: State<DriveConfig>,
    private val stateState: State<DriveState>,
    private val passengerState: State<Boolean>,
    private val themeState: State<UiTheme>,
    private val locationState: MutableState<Location?>,
    private val weatherState: MutableState<WeatherNow?>,
    private val controller: DriveController,
    private val scope: CoroutineScope,
) {
    /**
     * Reading each State's value here subscribes this composition to it, so a change to any of the
     * apps, config, ride state, passenger flag, theme, location or weather redraws the dashboard
     * with the new values. Being an operator invoke, an instance is called like a composable
     * function.
     */
    @Composable
    operator fun invoke() {
        // The callbacks read the state and config values when they run, not when they are
        // composed. A tap therefore uses the latest ride state, passenger flag and config. Each
        // store write is launched in the given scope, so the callback returns at once and does not
        // wait for the write to finish. Navigation and settings run straight on the controller,
        // and the target display is null whenever no surface display id was given.
        com.lordavex.drive.ui.Dashboard(
            apps = appsState.value,
            cfg = cfgState.value,
            state = stateState.value,
            passenger = passengerState.value,
            theme = themeState.value,
            location = locationState.value,
            weather = weatherState.value,
            tileStore = app.tileStore,
            reportStore = app.reportStore,
            showTrimChips = false,
            onNav = { query ->
                controller.navigateTo(
                    query = query,
                    targetDisplayId = surfaceDisplayId,
                    blockedState = stateState.value,
                    allowFree = cfgState.value.allowFreeNavWhileMoving,
                    passengerMode = passengerState.value,
                )
            },
            onOpenMaps = { },
            onDrive = { scope.launch { controller.drive(cfgState.value) } },
            onRemember = { v -> scope.launch { app.config.setRememberDestination(v) } },
            onOpenSettings = { controller.openSettings() },
            onAppSelected = { },
            initialPage = initialPage,
            enableSwipe = true,
            displayId = surfaceDisplayId,
            onToggleWidget = { (key, on) ->
                scope.launch { app.themeStore.setWidget(key, on) }
            },
            onSetAppShape = { shape ->
                scope.launch { app.themeStore.setAppShape(shape) }
            },
            onSetWidgets = { visible ->
                scope.launch { app.themeStore.setWidgets(visible) }
            },
            onSetAlwaysShowSpeedAndSoc = { v ->
                scope.launch { app.config.setAlwaysShowSpeedAndSoc(v) }
            },
            onSetShowAccentLine = { v ->
                scope.launch { app.config.setShowAccentLine(v) }
            },
            onSetShowRallyArcLive = { v ->
                scope.launch { app.config.setShowRallyArcLive(v) }
            },
            onSetPreviewShowArrivalAndEnergy = { v ->
                scope.launch { app.config.setPreviewShowArrivalAndEnergy(v) }
            },
            onSetPreviewDarkTheme = { v ->
                scope.launch { app.config.setPreviewDarkTheme(v) }
            },
            onSetShowBottomBarOnPark = { v ->
                scope.launch { app.config.setShowBottomBarOnPark(v) }
            },
            onSetHideChipsWhileDriving = { v ->
                scope.launch { app.config.setHideChipsWhileDriving(v) }
            },
            onSetShowChipsWhileCharging = { v ->
                scope.launch { app.config.setShowChipsWhileCharging(v) }
            },
            // Flips the current theme and stores the result.
            onToggleTheme = {
                scope.launch { app.themeStore.setDark(!themeState.value.isDark) }
            },
        )
    }
}
