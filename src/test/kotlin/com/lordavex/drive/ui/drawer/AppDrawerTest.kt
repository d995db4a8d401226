/*
 * Exercises the app drawer on its own with three entries, one each for NAV, MEDIA and VIDEO,
 * recording what it launches in plain lists. The first test filters by category, then types on the
 * overlay keyboard until a single tile is left, and Enter launches it. The second test keeps the
 * launcher shape in a Compose state that the drawer's callback writes, checking what each shape
 * shows and that tiles launch in every shape. The voice test grants RECORD_AUDIO and registers a
 * recognition service in Robolectric's package manager so a speech recognizer can be created. It
 * then delivers recognition results through ShadowSpeechRecognizer, as if the user had spoken.
 */
package com.lordavex.drive.ui.drawer

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.gate.AppCategory
import com.lordavex.drive.gate.DriveState
import com.lordavex.drive.launcher.AppEntry
import com.lordavex.drive.mainThreadComposeRule
import com.lordavex.drive.ui.AppDrawer
import com.lordavex.drive.ui.AppLauncherShape
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.core.app.ApplicationProvider
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AppDrawerTest {
    @get:Rule val compose = mainThreadComposeRule()

    /**
     * The labels are chosen so that "tu" matches Tunes and Tube, "tun" matches only Tunes, and
     * "maps" matches Maps exactly.
     */
    private val apps = listOf(
        AppEntry("com.example.maps", "com.example.maps.Main", "Maps", AppCategory.NAV),
        AppEntry("com.example.tunes", "com.example.tunes.Main", "Tunes", AppCategory.MEDIA),
        AppEntry("com.example.tube", "com.example.tube.Main", "Tube", AppCategory.VIDEO),
    )

    @Test
    fun filterThenSearchLaunchesTheOnlyMatch() {
        // Filled by the drawer's trailing launch callback; the asserts compare it with the exact
        // expected entries.
        val launched = mutableListOf<AppEntry>()
        compose.setContent {
            // PARKED state with the CLASSIC shape; no onSetAppShape is passed, so the shape chips
            // cannot change anything here.
            AppDrawer(apps, DriveConfig(), DriveState.PARKED, false, 1, AppLauncherShape.CLASSIC) { launched += it }
        }
        // The NAV chip leaves only the NAV entry on screen.
        compose.onNodeWithText("NAV").performClick()
        compose.onNodeWithText("Maps").assertIsDisplayed()
        compose.onNodeWithText("Tube").assertDoesNotExist()
        // ALL restores the full list before the search starts.
        compose.onNodeWithText("ALL").performClick()

        // SEARCH opens the overlay keyboard (no dash keyboard host here); "tu" still matches two.
        compose.onNodeWithText("🔎 SEARCH").performClick()
        // The overlay keyboard shows one key per letter, labelled with that letter.
        compose.onNodeWithText("t").performClick()
        compose.onNodeWithText("u").performClick()
        // While two tiles still match, Enter reads DONE rather than OPEN.
        compose.onNodeWithText("DONE ↵").assertExists()
        // Maps does not contain "tu", so the query has already filtered it out.
        compose.onNodeWithText("Maps").assertDoesNotExist()
        // "tun" leaves only Tunes.
        compose.onNodeWithText("n").performClick()
        // One tile left: Enter reads OPEN and launches it.
        compose.onNodeWithText("OPEN ↵").performClick()
        // Exactly one launch, of Tunes (apps[1]).
        assertEquals(listOf(apps[1]), launched)
    }

    @Test
    fun shapeChipsSwitchTheLauncherAndTilesLaunch() {
        // Hoisted into state so that the chip callback's write recomposes the drawer with the new
        // shape.
        var shape by mutableStateOf(AppLauncherShape.CLASSIC)
        val launched = mutableListOf<String>()
        compose.setContent {
            AppDrawer(apps, DriveConfig(), DriveState.PARKED, false, 1, shape, onSetAppShape = { shape = it }) {
                launched += it.packageName
            }
        }
        // Shape chips are found by each shape's glyph text.
        compose.onNodeWithText(AppLauncherShape.ORBITAL.glyph).performClick()
        // The callback received ORBITAL, which proves the chip reports its shape.
        assertEquals(AppLauncherShape.ORBITAL, shape)
        // SPIN / SAY belongs to the orbital shape only; the capsule check below expects it to be
        // gone.
        compose.onNodeWithText("SPIN / SAY").assertExists()
        // The wheel and the grid both show the app.
        assertEquals(2, compose.onAllNodesWithText("Maps").fetchSemanticsNodes().size)

        // Switching to CAPSULE removes the orbital control and adds a category line under each
        // row.
        compose.onNodeWithText(AppLauncherShape.CAPSULE.glyph).performClick()
        compose.onNodeWithText("SPIN / SAY").assertDoesNotExist()
        compose.onNodeWithText("Nav").assertExists()          // capsule row's category line
        // The first launch recorded is Tube, tapped in the capsule shape.
        compose.onNodeWithText("Tube").performClick()

        // Honeycomb then launches Maps, and medallion launches Tunes, which gives the three
        // launches in order.
        compose.onNodeWithText(AppLauncherShape.HONEYCOMB.glyph).performClick()
        compose.onNodeWithText("Maps").performClick()
        compose.onNodeWithText(AppLauncherShape.MEDALLION.glyph).performClick()
        compose.onNodeWithText("Tunes").performClick()
        // Package names are compared in tap order, one for each shape tried.
        assertEquals(listOf("com.example.tube", "com.example.maps", "com.example.tunes"), launched)
        // After leaving CAPSULE, no category line reading Nav is left.
        assertTrue(compose.onAllNodesWithText("Nav").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun voiceLaunchesAnExactLabelElseSearchesForThePhrase() {
        val ctx: Application = ApplicationProvider.getApplicationContext()
        // Without the audio permission the drawer is not expected to start listening.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val cn = ComponentName("stub.speech", "stub.speech.Recognizer")
        // A recognition service is registered under the RecognitionService interface, so the
        // platform reports a recognizer as available.
        shadowOf(ctx.packageManager).addServiceIfNotPresent(cn)
        shadowOf(ctx.packageManager).addIntentFilterForService(cn, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        // Taps the voice control, waits for the recognizer it creates, then hands that recognizer
        // a one-item result list as if the phrase had been heard.
        fun say(text: String) {
            compose.onNodeWithText("SPIN / SAY").performClick()
            compose.waitForIdle()
            // The most recently created recognizer is the one the tap just started.
            val sr: ShadowSpeechRecognizer = Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            sr.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })
            compose.waitForIdle()
        }
        val launched = mutableListOf<AppEntry>()
        compose.setContent {
            AppDrawer(apps, DriveConfig(), DriveState.PARKED, false, 1, AppLauncherShape.ORBITAL) { launched += it }
        }
        // Two labels contain "tu", so no app is launched on this phrase.
        say("tu")
        // Two labels hold "tu": the phrase becomes the query and the keyboard opens on it.
        compose.onNodeWithText("🔎 tu").assertExists()
        compose.onNodeWithText("DONE ↵").assertExists()
        compose.onAllNodesWithText("✕")[0].performClick()   // the clear chip beside the pill
        // "maps" differs from the label Maps only in case, and still counts as an exact match and
        // launches directly.
        say("maps")
        // Only the exact-match launch is recorded; the earlier "tu" phrase launched nothing.
        assertEquals(listOf(apps[0]), launched)
    }
}
