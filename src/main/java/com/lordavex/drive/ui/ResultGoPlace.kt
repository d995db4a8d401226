package com.lordavex.drive.ui

import com.lordavex.drive.map.Place

// Goes to the given result.
private class ResultGoPlace(
    private val place: Place,
    private val onGo: (Place) -> Unit,
) : () -> Unit {
    /**
     * Uses the place fixed at construction, whatever the list holds later.
     */
    override fun invoke() { onGo(place) }
}
