/*
 * Tests VoiceSearch and the voice actions built on it with Robolectric's ShadowSpeechRecognizer.
 * The test calls the recognizer's callbacks itself and checks the status lines and the result that
 * each listen reports. setUp grants the microphone permission and registers a recognition service
 * so that recognition is available. Later tests follow a heard phrase into the settings voice
 * test, into a media search sent to MediaPlayerStub, and into a destination search answered by
 * PlaceSearchStub. statuses and results collect every callback of the test.
 */
package com.lordavex.drive.voice

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.helium.HeliumSettings
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.map.Geocoder
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.VoiceGuide
import com.lordavex.drive.media.VoiceSearchAction
import com.lordavex.drive.ui.DrivePage
import com.lordavex.drive.ui.DestinationVoiceAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.MediaPlayerStub
import stubs.PlaceSearchStub
import stubs.StubPlace

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VoiceSearchTest {
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val statuses = mutableListOf<String>()
    private val results = mutableListOf<String?>()

    /**
     * Runs the tasks posted to the main looper, where the recognizer's work and callbacks land.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The shadow of the SpeechRecognizer created most recently, which is the one the latest listen
     * started.
     */
    private fun recognizer(): ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    /**
     * Builds a results bundle that carries the given phrases, in order, under RESULTS_RECOGNITION.
     */
    private fun heard(vararg texts: String) =
        Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*texts)) }
    /**
     * Starts listening, appending each status to statuses and each result to results, then idles
     * so the recognizer is created.
     */
    private fun listen() { VoiceSearch.listen(ctx, { statuses += it }, { results += it }); idle() }

    @Before fun setUp() {
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The phone's speech service.
        val cn = ComponentName("stub.speech", "stub.speech.Recognizer")
        // The service gets the RecognitionService intent filter so that a lookup for recognition
        // services finds it.
        shadowOf(ctx.packageManager).addServiceIfNotPresent(cn)
        shadowOf(ctx.packageManager).addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    @Test fun listenReportsStatusThenTheBestResult() {
        assertTrue(VoiceSearch.available(ctx))
        listen()
        val sr = recognizer()
        sr.triggerOnReadyForSpeech(Bundle())
        sr.triggerOnPartialResults(heard("open"))
        sr.triggerOnEndOfSpeech()
        // Trace: the blank first phrase is skipped and the second is trimmed, giving "open
        // highway"; the third is not used.
        sr.triggerOnResults(heard(" ", " open highway ", "open hi way"))
        idle()
        // Ready, partial and end of speech each add one status line; the final result adds none.
        assertEquals(listOf("Listening…", "Hearing “open”", "Processing…"), statuses)
        assertEquals(listOf<String?>("open highway"), results)
        // The recognizer is destroyed once results have been delivered.
        assertTrue(sr.isDestroyed)
    }

    @Test fun nothingUnderstoodGivesAMessageAndNull() {
        listen()
        // A no-match error and, on a second listen, an empty result list both end with the same
        // message and a null result.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        idle()
        listen()
        recognizer().triggerOnResults(heard())
        idle()
        assertEquals(listOf("Didn't catch that", "Didn't catch that"), statuses)
        assertEquals(listOf<String?>(null, null), results)
    }

    @Test fun withoutMicPermissionNoRecognizerStarts() {
        shadowOf(ctx).denyPermissions(Manifest.permission.RECORD_AUDIO)
        assertFalse(VoiceSearch.hasMicPermission(ctx))
        listen()
        // Without permission, no recognizer is created at all.
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertEquals(listOf("Microphone permission needed"), statuses)
        assertEquals(listOf<String?>(null), results)
    }

    @Test @Config(application = AmniDriveApp::class)
    fun settingsVoiceTestShowsWhatItHeard() = runBlocking {
        // Finds the row whose line starts with B, a tab and "Test car voice" in
        // HeliumSettings.build's output, then taps it using that row index times 64. The heard
        // phrase then shows in msg.
        val wire = HeliumSettings.build(ctx, 5).lines()
        HeliumSettings.tap(wire.indexOfFirst { it.startsWith("B\tTest car voice") }.also { assertTrue(it >= 0) } * 64)
        idle()
        recognizer().triggerOnResults(heard("hello car"))
        idle()
        assertEquals("Heard: \"hello car\"", HeliumSettings.msg)
    }

    @Test fun spokenSongPlaysInTheMediaPanelsApp() {
        // Lists AmniNotifListener as an enabled notification listener, using the flattened
        // component form that this secure setting stores.
        android.provider.Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            ComponentName(ctx, com.lordavex.drive.media.AmniNotifListener::class.java).flattenToString())
        val player = MediaPlayerStub(ctx).apply { install(ctx); startSession(ctx) }
        val app = AppEntry(MediaPlayerStub.PKG, "${MediaPlayerStub.PKG}.Main", "Stub Player", AppCategory.MEDIA)
        val status = mutableStateOf<String?>(null); val query = mutableStateOf(""); val showKb = mutableStateOf(true)
        // The action is built and invoked at once, which starts a listen.
        VoiceSearchAction(ctx, status, query, app, mutableStateOf(null), showKb)()
        idle()
        recognizer().triggerOnResults(heard("echo park"))
        idle()
        // The heard phrase reaches the player as a search command and the player plays its match.
        // The query and status show the phrase, and the keyboard is hidden.
        assertEquals("search echo park", player.commands.last())
        assertEquals("Slow Tunnel", player.current?.title)
        assertEquals(listOf("echo park", "Playing \"echo park\""), listOf(query.value, status.value))
        assertFalse(showKb.value)
    }

    @Test fun spokenDestinationSearchesPlacesAndRoutesToTheFirst() {
        val places = PlaceSearchStub(photon = listOf(StubPlace("Harbor Market", 44.1, 9.8), StubPlace("Harbor Gate", 44.2, 9.9)))
        // All three geocoder URLs point at PlaceSearchStub's server, which returns the two places
        // given.
        Geocoder.photonUrl = places.url; Geocoder.nominatimUrl = places.url; Geocoder.wikipediaUrl = places.url
        val hint = mutableStateOf<String?>(null); val useAmniMap = mutableStateOf(true); val page = mutableStateOf(DrivePage.HOME)
        var went: Place? = null
        DestinationVoiceAction(ctx, hint, CoroutineScope(Dispatchers.Unconfined), { went = it }, VoiceGuide(ctx),
            DriveConfig(), null, useAmniMap, page)()
        idle()
        recognizer().triggerOnResults(heard("harbor"))
        val end = System.currentTimeMillis() + 15_000
        // The action routes, then speaks, then clears the hint, on the geocoder's thread: wait for its end.
        while ((went == null || hint.value != null) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("Harbor Market", went?.name)
        // Trace: "harbor" finds both places and routes to the first, Harbor Market. useAmniMap is
        // then false, the page is NAV and the hint is cleared.
        assertEquals(listOf(false, DrivePage.NAV, null), listOf(useAmniMap.value, page.value, hint.value))
        places.close()
    }
}
