package com.lordavex.drive.ui

import com.lordavex.drive.map.Place

// Adds the given result as a stop.
private class ResultAddStop(
    private val place: Place,
    private val onAddStop: (Place) -> Unit,
) : () -> Unit {
    /**
     * Passes the place fixed at construction to onAddStop on every call.
     */
    override fun invoke() { onAddStop(place) }
}
