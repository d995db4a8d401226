/*
 * Adds a search result as a stop: closes the search dock, then hands the Place to onAddStop.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.map.Place

internal class MapCardPlaceAddStop(
    private val onAddStop: (Place) -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function1<Place, Unit> {
    override fun invoke(it: Place) {
        searchOpenDelegate.value = false
        onAddStop(it)
    }
}
