/*
 * Builds a two-leg route by hand and checks turn-by-turn guidance against it. TurnGuidance
 * produces the next cue, NavGuide plans what remains, and VoiceGuide speaks it through a shadowed
 * TextToSpeech. Positions are placed at known distances from the corner, so each expected figure
 * can be worked out from metres.
 */
package com.lordavex.drive.map

import android.app.Application
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.lordavex.drive.media.IncomingMsg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GuidanceTest {
    // North 1 km from (50.0, 8.0), then right (east) 500 m to the end.
    private val corner = RoutePoint(50.0 + 1000 / 111_195.0, 8.0)
    /**
     * A degree of longitude shrinks by cos(latitude), so 500 m east is divided by
     * 111,195·cos(lat); 111,195 m is one degree of arc on a 6,371 km sphere.
     */
    private val end = RoutePoint(corner.lat, 8.0 + 500 / (111_195.0 * Math.cos(Math.toRadians(corner.lat))))
    /**
     * The numbers agree with each other: 1,500 m at the 12.5 m/s segment speed takes 120 s, which
     * is the duration given.
     */
    private val route = RouteResult(
        listOf(RoutePoint(50.0, 8.0), corner, end), listOf(12.5, 12.5), 1500.0, 120.0, listOf(
            RouteStep("depart", "", "North Street", 50.0, 8.0, 1000.0),
            RouteStep("turn", "right", "East Street", corner.lat, corner.lon, 500.0),
            RouteStep("arrive", "", "East Street", end.lat, end.lon, 0.0),
        ))
    /**
     * Returns the latitude m metres south of the corner, on the northbound first leg.
     */
    private fun south(m: Double) = corner.lat - m / 111_195.0

    @Test fun guidanceGivesTheNextCueAtAPosition() {
        val cue = TurnGuidance.cue(route, south(200.0), 8.0, 0)!!
        assertEquals(1, cue.idx)
        assertEquals(200.0, cue.distM, 0.5)
        // 200 m is about 656 ft, shown as 650 ft.
        assertEquals("650 ft · Turn right onto East Street", cue.text)
        assertEquals("\u2192", cue.arrow)
        assertEquals("In 650 feet, turn right onto east street", cue.spoken)
        // Within 40 m of the turn it counts as passed: the cue moves on to the arrival.
        assertEquals(2, TurnGuidance.cue(route, south(30.0), 8.0, 0)!!.idx)
        val plan = NavGuide.plan(route, south(200.0), 8.0, 0)!!
        assertEquals(listOf(2), plan.next.map { it.idx })
        // At the arrival cue, the 200 m left to the corner plus the 500 m east leg make 700 m.
        assertEquals(700.0, plan.next[0].distM, 0.5)
        assertEquals(700.0, plan.remainingM, 0.5)
        // 700 m at 12.5 m/s is 56 s; that shows as 1 min, and 700 m is about 0.43 mi, shown as 0.4
        // mi.
        assertEquals(56.0, plan.remainingS, 0.1)
        assertEquals("1 min · 0.4 mi", NavGuide.etaText(plan.remainingS) + " · " + NavGuide.remainText(plan.remainingM))
        assertFalse(plan.arrived)
        assertTrue(NavGuide.plan(route, end.lat, end.lon, 1)!!.arrived)
    }

    @Test fun spokenAndShownDistancesFollowTheirThresholds() {
        assertEquals(listOf("In 350 feet", "In a quarter mile", "In one mile", "In one mile", "In 3 miles"),
            listOf(100.0, 500.0, 700.0, 3000.0, 5000.0).map(TurnGuidance::distSpoken))
        // 5 m is only about 16 ft yet shows 50 ft; 260 m (about 853 ft) still shows in feet, while
        // 290 m switches to miles.
        assertEquals(listOf("50 ft", "850 ft", "0.2 mi", "1.9 mi"), listOf(5.0, 260.0, 290.0, 3000.0).map(TurnGuidance::distText))
        assertEquals(listOf(2, 1, 0), listOf(60.0, 300.0, 400.0).map(TurnGuidance::stageFor))
        assertEquals("1 h 5 min", NavGuide.etaText(3900.0))
        assertEquals("Make a U-turn onto East Street", TurnGuidance.phrase("continue", "uturn", "East Street"))
        // The point is 500 m down the first leg and shifted 50 m east, so its distance to the
        // route is that 50 m; this uses 111,320 m and cos(50°), close enough for the 0.5 m
        // tolerance.
        assertEquals(50.0, TurnGuidance.distToRouteM(route.points, south(500.0), 8.0 + 50 / (111_320.0 * Math.cos(Math.toRadians(50.0)))), 0.5)
    }

    @Test fun voiceGuideSpeaksEachCueStageOnceAndReadsMessages() {
        val voice = VoiceGuide(ApplicationProvider.getApplicationContext())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The init callback is fired by hand so the voice counts as ready before anything is
        // spoken.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        voice.maybeSpeak(TurnGuidance.cue(route, south(200.0), 8.0, 0), true)
        // 190 m is still in the same stage as 200 m, so nothing new is spoken.
        voice.maybeSpeak(TurnGuidance.cue(route, south(190.0), 8.0, 0), true)
        voice.maybeSpeak(TurnGuidance.cue(route, south(60.0), 8.0, 0), false)
        // The 60 m call passes false and speaks nothing, yet it does not use up the stage: the 50
        // m call with true then speaks the close-range phrase.
        voice.maybeSpeak(TurnGuidance.cue(route, south(50.0), 8.0, 0), true)
        voice.onMessage(IncomingMsg("pkg", "Chat", "Ana", "Running late", 0L))
        assertEquals(listOf("In 650 feet, turn right onto east street", "Turn right onto East Street",
            "Message from Ana. Running late"), tts.spokenTextList)
    }
}
