package com.lordavex.drive.ui

import com.lordavex.drive.map.Place

// Goes to the place of a tapped result row.
private class ResultRowGo(
    private val place: Place,
    private val onGo: (Place) -> Unit,
) : () -> Unit {
    /**
     * Each row keeps its own place, so a tap never reads list state.
     */
    override fun invoke() { onGo(place) }
}
