package com.lordavex.drive.aa

import com.lordavex.drive.map.Place
import com.lordavex.drive.map.RouteResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory state shared with the Android Auto screens: destination, route and
 * pulses that ask a car screen to open something.
 */
object AaNavState {
    /**
     * Visible across threads, but clear() resets the two fields separately, not atomically.
     */
    @Volatile var destination: Place? = null
    @Volatile var route: RouteResult? = null
    /** Last search query. */
    @Volatile var lastQuery: String = ""

    /**
     * Pulses store the current time in millis so each bump differs; StateFlow skips equal values
     * and would not re-emit.
     */
    private val _searchPulse = MutableStateFlow(0L)   // bumped → open Search
    val searchPulse: StateFlow<Long> = _searchPulse.asStateFlow()
    private val _mediaPulse = MutableStateFlow(0L)    // bumped → open Media
    val mediaPulse: StateFlow<Long> = _mediaPulse.asStateFlow()
    private val _hostSearchPulse = MutableStateFlow(0L) // bumped → host opened search
    val hostSearchPulse: StateFlow<Long> = _hostSearchPulse.asStateFlow()
    private val _pendingGo = MutableStateFlow<Place?>(null)
    val pendingGo: StateFlow<Place?> = _pendingGo.asStateFlow()

    fun clear() { destination = null; route = null }
    fun openSearch() { lastQuery = lastQuery; _searchPulse.value = System.currentTimeMillis() }
    fun openMedia() { _mediaPulse.value = System.currentTimeMillis() }
    /** Asks the car home screen to push the search screen. */
    fun openHostSearch() { _hostSearchPulse.value = System.currentTimeMillis() }
    /** Queues a place to navigate to; cleared by [consumeGo]. */
    fun requestGo(p: Place) { _pendingGo.value = p }
    fun consumeGo() { _pendingGo.value = null }
}
