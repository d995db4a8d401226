package com.lordavex.drive.aa

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.CarLocation
import androidx.car.app.model.Distance
import androidx.car.app.model.DistanceSpan
import androidx.car.app.model.ItemList
import androidx.car.app.model.Metadata
import androidx.car.app.model.PlaceMarker
import androidx.car.app.model.Row
import androidx.car.app.model.SearchTemplate
import androidx.car.app.model.Template
import androidx.car.app.model.Place as AamPlace

import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.map.Geocoder
import com.lordavex.drive.map.Place

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** Search screen backed by the Geocoder. Result rows show the distance from
 *  the current location, and tapping a result requests navigation to it and
 *  closes the screen, opening the route preview to it.
 *
 *  We use SearchTemplate (keyboard up by default) and a SearchCallback to
 *  capture the user's in-progress text ourselves; AaNavState stores
 *  the query so the user can reopen and restore it.
 */
class AaSearchScreen(carContext: CarContext) : Screen(carContext) {
    /**
     * The Main dispatcher keeps the results, message and invalidate() on the UI thread.
     * Its job is the screen's lifecycle job, so work still running when the screen is destroyed
     * is cancelled.
     */
    private val scope = CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.Main)
    private var searchJob: Job? = null
    /**
     * The last saved query fills the search box when the screen reopens.
     */
    private var query: String = AaNavState.lastQuery
    private var results: List<Place> = emptyList()
    private var message: String = "Type a place or address"
    private var loading = false

    override fun onGetTemplate(): Template {
        val app = carContext.applicationContext as? AmniDriveApp
        val loc = app?.tracker?.location?.value

        val list = ItemList.Builder()
        if (results.isEmpty()) {
            list.setNoItemsMessage(message)
        } else {
            // Only the first six results become rows.
            results.take(6).forEach { p ->
                val miles = if (loc != null)
                    // The distance is 0 when there is no fix. The value is in kilometres, matching
                    // UNIT_KILOMETERS below.
                    haversineKm(loc.latitude, loc.longitude, p.lat, p.lon) else 0.0
                val b = SpannableStringBuilder()
                val dspan = DistanceSpan.create(Distance.create(miles, Distance.UNIT_KILOMETERS))
                val start = b.length
                // DistanceSpan must sit on a character, so a single space carries it ahead of the
                // name.
                b.append(" ")
                b.setSpan(dspan, start, b.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                b.append(p.name.ifBlank { "Place" })
                val title = SpannedString(b)

                list.addItem(
                    Row.Builder()
                        .setTitle(title)
                        .addText(p.detail.ifBlank { "${p.lat}, ${p.lon}" })
                        .setMetadata(
                            Metadata.Builder()
                                .setPlace(
                                    AamPlace.Builder(CarLocation.create(p.lat, p.lon))
                                        .setMarker(PlaceMarker.Builder().build())
                                        .build()
                                )
                                .build()
                        )
                        .setOnClickListener {
                            // The query is saved before navigation is requested and the screen
                            // closes; the route preview to the chosen place takes its place.
                            AaNavState.lastQuery = query
                            AaNavState.requestGo(p)
                            screenManager.pop()
                            screenManager.push(AaRouteScreen(carContext, p))
                        }
                        .build()
                )
            }
        }

        val builder = SearchTemplate.Builder(object : SearchTemplate.SearchCallback {
            override fun onSearchTextChanged(searchText: String) {
                // Typing only records the text. A search runs only on submit.
                query = searchText
            }
            override fun onSearchSubmitted(searchText: String) {
                query = searchText
                runSearch()
            }
        })
            .setHeaderAction(Action.BACK)
            .setShowKeyboardByDefault(true)
            .setSearchHint("Address, place, gas…")
            .setInitialSearchText(query)
            .setLoading(loading)

        // The item list is left out while loading, because SearchTemplate does not accept a list
        // together with the loading state.
        if (!loading) builder.setItemList(list.build())
        return builder.build()
    }

    private fun runSearch() {
        // A blank query never searches. It clears the results and shows a prompt instead.
        if (query.isBlank()) { message = "Type something first"; results = emptyList(); invalidate(); return }
        loading = true
        message = "Searching…"
        // Old rows are dropped so that stale results don't show beside "Searching…".
        results = emptyList()
        invalidate()
        searchJob?.cancel()
        searchJob = scope.launch {
            try {
                val app = carContext.applicationContext as? AmniDriveApp
                val loc = app?.tracker?.location?.value
                results = Geocoder.search(query, loc?.latitude, loc?.longitude)
                // The query is saved only after a search returns without throwing.
                AaNavState.lastQuery = query
                message = if (results.isEmpty()) "No matches for \"$query\"" else "${results.size} results"
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                results = emptyList()
                message = "Search failed · ${e.message ?: "try again"}"
            }
            loading = false
            invalidate()
        }
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km. For example, one degree of latitude
     * gives about 111.2 km.
     */
    private fun haversineKm(aLat: Double, aLng: Double, bLat: Double, bLng: Double): Double {
        val r = 6371.0
        val dLat = Math.toRadians(bLat - aLat)
        val dLng = Math.toRadians(bLng - aLng)
        val s1 = sin(dLat / 2)
        val s2 = sin(dLng / 2)
        val a = s1 * s1 + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * (s2 * s2)
        // The atan2 form stays stable for very short and near-antipodal distances.
        return 2 * r * atan2(sqrt(a), sqrt(1 - a))
    }
}
