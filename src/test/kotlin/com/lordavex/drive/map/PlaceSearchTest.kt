/*
 * Runs Geocoder and CustomPlaces against local HTTP stubs. Each test repoints the service URLs at
 * its own stub, and @After closes every stub it opened. Results come from Photon first, topped up
 * from Nominatim and Wikipedia, and include places the user added, which also file an OSM note.
 */
package com.lordavex.drive.map

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.OsmNotesStub
import stubs.PlaceSearchStub
import stubs.StubPlace

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlaceSearchTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val servers = mutableListOf<AutoCloseable>()

    /**
     * Points all three Geocoder sources at the one stub and records it for closing.
     */
    private fun search(stub: PlaceSearchStub): PlaceSearchStub = stub.also {
        servers += it
        Geocoder.photonUrl = it.url; Geocoder.nominatimUrl = it.url; Geocoder.wikipediaUrl = it.url
    }

    @After fun close() = servers.forEach { it.close() }

    /**
     * The search centre lies in Copenhagen, so the two Copenhagen places come before the Aarhus
     * cafe. Station does not match "harbour", and Harbour Inn sits only in the Nominatim list that
     * is never asked.
     */
    @Test fun searchNearAPointReturnsTheStandInsPlacesNearestFirst() {
        val stub = search(PlaceSearchStub(photon = listOf(
            StubPlace("Harbour Cafe", 56.1500, 10.2100, "3", "Dock Road", "Aarhus"),
            StubPlace("Harbour Bakery", 55.6800, 12.5900, "8", "Quay Street", "Copenhagen"),
            StubPlace("Harbour Museum", 55.6900, 12.6000, city = "Copenhagen"),
            StubPlace("Station", 55.6720, 12.5650),
        ), nominatim = listOf(StubPlace("Harbour Inn", 55.68, 12.58))))
        val found = runBlocking { Geocoder.search("harbour", 55.676, 12.568) }
        assertEquals(listOf("Harbour Bakery", "Harbour Museum", "Harbour Cafe"), found.map { it.name })
        // The detail joins house number, street and city; the museum has a city but no street.
        assertEquals(Place("Harbour Bakery", "8 Quay Street, Copenhagen", 55.68, 12.59), found[0])
        // Three Photon hits: the backup sources are not asked.
        assertEquals(1, stub.requests.get())
    }

    /**
     * Two Photon hits are not enough here, so the backups are asked as well.
     */
    @Test fun photonNamesDuplicatesAndFailureFallBackToNominatimAndWikipedia() {
        val stub = search(PlaceSearchStub(
            photon = listOf(
                StubPlace("12", 40.0, -75.0, "12", "Main Street", "Springfield", "Ohio"),
                StubPlace("Main Street Diner", 40.0001, -75.0001, "14", "Main Street"),
            ),
            nominatim = listOf(StubPlace("Main Street Inn", 40.01, -75.01, "9", "Main Street", "Springfield", "Ohio")),
            wikipedia = listOf(StubPlace("Main Street (Springfield)", 40.02, -75.02), StubPlace("Main Street (Sydney)", -33.8, 151.2)),
        ))
        var found = runBlocking { Geocoder.search("main street", 40.0, -75.0) }
        // A bare house number gives way to the address line; the diner 14 m away falls in the same cell.
        assertEquals(Place("12 Main Street", "Springfield, Ohio", 40.0, -75.0), found[0])
        assertEquals(listOf("12 Main Street", "Main Street Inn", "Main Street (Springfield)"), found.map { it.name })
        assertEquals("9 Main Street, Springfield, Ohio", found[1].detail)
        // Photon down: only the backups answer, and the Wikipedia page 16,000 km away is left out.
        stub.photonDown = true
        found = runBlocking { Geocoder.search("main street", 40.0, -75.0) }
        assertEquals(listOf("Main Street Inn", "Main Street (Springfield)"), found.map { it.name })
    }

    @Test fun anAddedCustomPlaceFilesANoteAndIsFoundFirst() {
        val notes = OsmNotesStub().also { servers += it }
        CustomPlaces.osmApiUrl = notes.url
        search(PlaceSearchStub(photon = listOf(StubPlace("Quiet Cove Parking", 48.1, 11.5))))
        // The blanks around the name are trimmed, and the note stub hands out id 1 for the first
        // note.
        val entry = runBlocking { CustomPlaces.add(ctx, " Quiet Cove ", "Beach", 48.137, 11.575) }
        assertEquals(1L, entry.osmNoteId)
        val note = notes.notes.single()
        assertEquals(48.137, note.lat, 1e-9)
        assertTrue(note.text.contains("Quiet Cove (Beach)"))
        val found = runBlocking { Geocoder.search("quiet cove", 48.1, 11.5) }
        // A user's place is listed ahead of Photon's hit and marked in its detail.
        assertEquals(Place("Quiet Cove", "Beach · Added by you", 48.137, 11.575), found[0])
        assertEquals("Quiet Cove Parking", found[1].name)
        // The notes API refusing a note (latitude out of range) keeps the local entry with id 0.
        val refused = runBlocking { CustomPlaces.add(ctx, "Far North", "", 95.0, 0.0) }
        assertEquals(0L, refused.osmNoteId)
        // With an empty category the detail reads "Place". CustomPlaces.search takes a null
        // position here and still finds the entry.
        assertEquals(listOf(Place("Far North", "Place · Added by you", 95.0, 0.0)), CustomPlaces.search("far north", null, null))
    }
}
