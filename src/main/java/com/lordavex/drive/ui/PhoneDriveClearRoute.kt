/*
 * Calls AaNavState.clear first and then sets the shared route state to null.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.map.RouteResult

internal class PhoneDriveClearRoute(private val route: MutableState<RouteResult?>) : () -> Unit {
    override fun invoke() {
        AaNavState.clear()
        route.value = null
    }
}
