/*
 * Starts a voice search and, in the navigation scope, turns the heard text into a route. It
 * geocodes the query near the current location, if known, and on a match switches to the
 * navigation page before handing the place to the go callback. The shared hint state gives
 * feedback at each stage and is cleared when the flow ends.
 */
package com.lordavex.drive.ui

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState
import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.map.Geocoder
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.VoiceGuide
import com.lordavex.drive.voice.VoiceSearch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Start | Voice — listens for a spoken destination and routes to the first geocoded match. */
internal class DestinationVoiceAction(
    private val ctxRoot: Context,
    private val voiceHint: MutableState<String?>,
    private val navScope: CoroutineScope,
    private val onGo: (Place) -> Unit,
    private val voice: VoiceGuide,
    private val cfg: DriveConfig,
    private val location: Location?,
    private val useAmniMap: MutableState<Boolean>,
    private val page: MutableState<DrivePage>,
) : () -> Unit {
    override fun invoke() {
        VoiceSearch.listen(ctxRoot, VoiceHintUpdate(voiceHint), { q -> navScope.launch {
            // A null query keeps the current hint visible for 3.2 s, then clears it.
            if (q == null) {
                delay(3_200)
                voiceHint.value = null
                return@launch
            }
            voiceHint.value = "Searching \u201c$q\u201d\u2026"
            // Any exception from the search is caught and handled the same as no match.
            val place = runCatching { Geocoder.search(q, location?.latitude, location?.longitude).firstOrNull() }.getOrNull()
            if (place != null) {
                // The map flag and page are set before onGo, so the route starts on the navigation
                // page.
                useAmniMap.value = false
                page.value = DrivePage.NAV
                onGo(place)
                // A blank place name is spoken as "destination".
                voice.say("Routing to ${place.name.ifBlank { "destination" }}", cfg.voiceNav)
                voiceHint.value = null
            } else {
                // A failed lookup shows the query for 2.8 s before the hint is cleared.
                voiceHint.value = "No match for \u201c$q\u201d"
                delay(2_800)
                voiceHint.value = null
            }
        } })
    }
}
