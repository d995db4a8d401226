package com.lordavex.drive.ui.dash

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.ui.MapCard
import com.lordavex.drive.ui.MediaCard
import com.lordavex.drive.ui.ShowLayersHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MapCard and MediaCard as DashboardPageContent and HomeTiles build them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h600dp")
class CardsTest {
    @get:Rule val rule = createComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun mapZoomIsClampedAndFollowReturns() {
        val camera = MapCamera(48.0, 11.0).apply { follow = false }
        val layers = mutableStateOf(false)
        rule.setContent {
            MapCard(androidx.compose.ui.Modifier, camera, TileStore(ctx), null, emptyList(), mutableStateListOf<RoutePoint>(), null, false, true, true,
                layers.value, false, ShowLayersHandler(layers), {}, ReportStore(ctx),
                onAddPoint = { _, _ -> }, onGo = {}, onAddStop = {}, onEnd = {}, compact = false, zoomControls = null, onVoice = {})
        }
        repeat(3) { rule.onNodeWithText("+").performClick() }
        assertEquals(17, camera.zoom)
        repeat(8) { rule.onNodeWithText("−").performClick() }
        assertEquals(11, camera.zoom)
        rule.onNodeWithText("◎").performClick()
        assertTrue(camera.follow)
        rule.onNodeWithText("LAYERS").performClick()
        rule.onNodeWithText("SAT").performClick()
        assertEquals(2, camera.basemap)
    }

    @Test fun mediaTransportGoesToTheEmbeddedApp() {
        val app = AppEntry("com.example.music", ".Main", "Tunes", AppCategory.MEDIA)
        rule.setContent {
            MediaCard(androidx.compose.ui.Modifier, app, null, "Tunes", false, false, {}, {}, {}, null)
        }
        rule.onNodeWithText("⏭").performClick()
        rule.onNodeWithText("▶").performClick()
        val keys = shadowOf(ctx as android.app.Application).broadcastIntents
            .filter { it.action == Intent.ACTION_MEDIA_BUTTON && it.`package` == app.packageName }
            .mapNotNull { (it.getParcelableExtra(Intent.EXTRA_KEY_EVENT) as? KeyEvent)?.takeIf { e -> e.action == KeyEvent.ACTION_DOWN }?.keyCode }
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.KEYCODE_MEDIA_PLAY), keys)
    }
}
