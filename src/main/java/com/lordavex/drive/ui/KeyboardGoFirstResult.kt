package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.map.Place

// Goes to the first result in the list.
internal class KeyboardGoFirstResult(
    private val resultsState: MutableState<List<Place>>,
    private val onGo: (Place) -> Unit,
) : () -> Unit {
    /**
     * first() throws NoSuchElementException when the result list is empty.
     */
    override fun invoke() { resultsState.value.firstOrNull()?.let(onGo) }
}
