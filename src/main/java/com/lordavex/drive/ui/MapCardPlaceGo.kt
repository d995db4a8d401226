/*
 * Picks a search result to go to: closes the search dock, then passes the Place to onGo.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.map.Place

internal class MapCardPlaceGo(
    private val onGo: (Place) -> Unit,
    private val searchOpenDelegate: MutableState<Boolean>,
) : Function1<Place, Unit> {
    override fun invoke(it: Place) {
        searchOpenDelegate.value = false
        onGo(it)
    }
}
