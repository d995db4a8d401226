package com.lordavex.drive.ui.dash

import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Modifier
import com.lordavex.drive.idleUntil
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.ReportStore
import com.lordavex.drive.map.RoutePoint
import com.lordavex.drive.map.TileStore
import com.lordavex.drive.shows
import com.lordavex.drive.tap
import com.lordavex.drive.ui.MapCard
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.TileStub

/**
 * MapCard's SAVE OFFLINE as on a device: no Compose test rule, whose unconfined dispatcher would go on after
 * the prefetch, and recompose, on the IO thread; here the app's own recomposer brings it back to the main thread.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h600dp")
class SaveOfflineTest {
    @Test fun saveOfflinePrefetchesTheAreaAroundTheCamera() = TileStub().use { tiles ->
        TileStore.cartoUrl = tiles.url; TileStore.arcgisUrl = tiles.url
        val activity = Robolectric.setupActivity(ComponentActivity::class.java)
        activity.setContent {
            MapCard(Modifier, MapCamera(48.0, 11.0), TileStore(activity), null, emptyList(), mutableStateListOf<RoutePoint>(), null, false, true, true,
                true, false, {}, {}, ReportStore(activity),
                onAddPoint = { _, _ -> }, onGo = {}, onAddStop = {}, onEnd = {}, compact = false, zoomControls = null, onVoice = {})
        }
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        idleUntil("the layers panel") { shows(view, "SAVE OFFLINE") }
        tap(view, "SAVE OFFLINE")
        idleUntil("the save's end", 30_000) { shows(view, "SAVED ✓") }
        assertTrue(tiles.requests.get() > 0)
    }
}
