package com.lordavex.drive.ui.dash

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.MainActivity
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.gate.GateDecision
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.media.AmniNotifListener
import com.lordavex.drive.ui.Dashboard
import com.lordavex.drive.ui.UiTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.MediaPlayerStub
import java.time.Duration

/** The media bridge and the media box starting on their own, with stubs.MediaPlayerStub playing. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h400dp")
class MediaStartTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Notification-listener access, as the user grants it in the system settings ("" = none). */
    private fun listeners(v: String = ComponentName(ctx, AmniNotifListener::class.java).flattenToString()) =
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners", v)

    @Config(application = Application::class)
    @Test fun carDashboardEmbedsThePlayingAppWhenItsAppsLoad() {
        listeners()
        MediaPlayerStub(ctx).apply { install(ctx); startSession(ctx); userPlays("night/1") }
        val spotify = AppEntry("com.spotify.music", ".Main", "Spotify", AppCategory.MEDIA)
        val stub = AppEntry(MediaPlayerStub.PKG, ".Main", "Stub Player", AppCategory.MEDIA)
        // As LinkActivity's host screen: the list arrives after the first frame.
        val apps = mutableStateOf(emptyList<AppEntry>())
        rule.setContent {
            Dashboard(apps.value, DriveConfig(), DriveState.PARKED, false, UiTheme(), null, null, TileStore(ctx), ReportStore(ctx), false,
                { GateDecision(true, false, false, "") }, {}, {}, {}, {}, {}, displayId = 1)
        }
        apps.value = listOf(spotify, stub)
        // The playing app wins over the preferred list and opens in the media box.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Opening Stub Player").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun homeDashShowsThePlayerOnceAccessIsGrantedInTheWalkthrough() {
        // No access yet; set, not left unset, as NotificationManagerCompat keeps the last list it read.
        listeners("")
        MediaPlayerStub(ctx).apply { install(ctx); startSession(ctx); userPlays("road/1") }
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch<MainActivity>(ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!).use {
            step()
            rule.onNodeWithTag("allow_MEDIA_ACCESS").performSemanticsAction(SemanticsActions.OnClick)
            listeners()
            rule.onNodeWithTag("Done").performSemanticsAction(SemanticsActions.OnClick); step()
            rule.onNodeWithText("Open Highway").assertExists()
        }
    }

    /** A stepped clock, as in AppStartTest (the app's pollers never idle). */
    private fun step() = repeat(5) {
        rule.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
