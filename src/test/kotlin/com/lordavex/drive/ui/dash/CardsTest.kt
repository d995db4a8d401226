/*
 * Renders MapCard with its real controls at 960×600 dp. Clicks on zoom, recenter, layer chips,
 * save-offline and the search dock are checked against the MapCamera passed in, against tile paths
 * requested from TileStub, and against the onGo and onAddStop callbacks. Tile and geocoder URLs
 * are shared fields on their classes, so each test points them at its own server before the card
 * fetches anything.
 */
package com.lordavex.drive.ui.dash

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.map.Geocoder
import com.lordavex.drive.map.MapCamera
import com.lordavex.drive.map.Place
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
import org.robolectric.annotation.Config
import stubs.PlaceSearchStub
import stubs.StubPlace
import stubs.TileStub

/** MapCard as DashboardPageContent and HomeTiles build it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w960dp-h600dp")
class CardsTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun mapZoomIsClampedFollowReturnsAndSaveOfflineFetchesTiles() {
        // Follow starts off, so the recenter button's effect can be seen.
        val camera = MapCamera(48.0, 11.0).apply { follow = false }
        val layers = mutableStateOf(false)
        rule.setContent {
            MapCard(androidx.compose.ui.Modifier, camera, TileStore(ctx), null, emptyList(), mutableStateListOf<RoutePoint>(), null, false, true, true,
                layers.value, false, ShowLayersHandler(layers), {}, ReportStore(ctx),
                onAddPoint = { _, _ -> }, onGo = {}, onAddStop = {}, onEnd = {}, compact = false, zoomControls = null, onVoice = {})
        }
        repeat(3) { rule.onNodeWithText("+").performClick() }
        assertEquals(17, camera.zoom)
        // Three steps up reach 17. From 17, eight steps down would reach 9, so stopping at 11
        // shows the lower bound.
        repeat(8) { rule.onNodeWithText("−").performClick() }
        assertEquals(11, camera.zoom)
        rule.onNodeWithText("◎").performClick()
        assertTrue(camera.follow)
        // ShowLayersHandler sets the layers state, and the content reads that state on
        // recomposition, which is what brings up the chips.
        rule.onNodeWithText("LAYERS").performClick()
        rule.onNodeWithText("SAT").performClick()
        // The SAT chip selects basemap 2.
        assertEquals(2, camera.basemap)
        // SAVE OFFLINE prefetches the area around the camera from the tile server.
        val tiles = TileStub().also { TileStore.cartoUrl = it.url; TileStore.arcgisUrl = it.url }
        rule.onNodeWithText("SAVE OFFLINE").performClick()
        // The SAVED ✓ label appears only after the prefetch finishes, which can take many
        // requests.
        rule.waitUntil(30_000) { rule.onAllNodesWithText("SAVED ✓").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(tiles.requests.get() > 0)
        tiles.close()
    }

    /**
     * use closes the server when the test ends, even if an assertion fails.
     */
    @Test fun eachLayerChipFetchesTheTilesItNames() = TileStub().use { tiles ->
        TileStore.cartoUrl = tiles.url; TileStore.arcgisUrl = tiles.url
        val camera = MapCamera(48.0, 11.0)
        rule.setContent {
            MapCard(androidx.compose.ui.Modifier, camera, TileStore(ctx), null, emptyList(), mutableStateListOf<RoutePoint>(), null, false, true, true,
                true, false, {}, {}, ReportStore(ctx),
                onAddPoint = { _, _ -> }, onGo = {}, onAddStop = {}, onEnd = {}, compact = false, zoomControls = null, onVoice = {})
        }
        // Each chip, then a zoom level no style has been drawn at yet: the tiles there come from the chip's style.
        for ((chip, style) in listOf("LIGHT" to "/light_all/", "SAT" to "/World_Imagery/", "DARK" to "/dark_all/")) {
            rule.onNodeWithText(chip).performClick()
            // Zooming out after each chip moves to a level no style has drawn yet. Any tile
            // requested at that zoom must then come from the chip just picked.
            rule.onNodeWithText("−").performClick()
            val atZoom = "/${camera.zoom}/"
            // At least 25 requests at the new zoom are awaited before the paths are checked.
            rule.waitUntil(15_000) { rule.waitForIdle(); tiles.paths.count { atZoom in it } >= 25 }
            assertTrue(chip, tiles.paths.filter { atZoom in it }.all { style in it })
        }
    }

    @Test fun searchDockGoesToATypedPlaceOrAddsItAsStop() {
        // Every geocoder URL points at the same server, which answers with the single place Depot.
        val stub = PlaceSearchStub(photon = listOf(StubPlace("Depot", 48.01, 11.01, street = "Dock Road")))
        Geocoder.photonUrl = stub.url; Geocoder.nominatimUrl = stub.url; Geocoder.wikipediaUrl = stub.url
        val stops = mutableStateListOf(RoutePoint(48.1, 11.1))
        val went = mutableListOf<Place>()
        rule.setContent {
            MapCard(androidx.compose.ui.Modifier, MapCamera(48.0, 11.0), TileStore(ctx), null, emptyList(), stops, null, false, true, true,
                false, false, {}, {}, ReportStore(ctx),
                onAddPoint = { _, _ -> }, onGo = { went += it }, onAddStop = { stops.add(RoutePoint(it.lat, it.lon)) }, onEnd = {}, compact = false, zoomControls = null, onVoice = {})
        }
        rule.onNodeWithText("🔎 SEARCH").performClick()
        // Typing "de" on the dock's keyboard starts the place search.
        rule.onNodeWithText("d").performClick()
        rule.onNodeWithText("e").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Depot").fetchSemanticsNodes().isNotEmpty() }
        // +STOP goes through onAddStop, which here appends to the same list the card shows, taking
        // it from one stop to two.
        rule.onNodeWithText("+STOP").performClick()
        assertEquals(2, stops.size)
        rule.onNodeWithText("🔎 SEARCH").performClick()
        rule.onNodeWithText("d").performClick()
        rule.onNodeWithText("e").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Depot").fetchSemanticsNodes().isNotEmpty() }
        // GO hands the place to onGo, and exactly one place must arrive.
        rule.onNodeWithText("GO").performClick()
        assertEquals("Depot", went.single().name)
        stub.close()
    }
}
