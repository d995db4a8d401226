package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lordavex.drive.aa.AaNavState
import com.lordavex.drive.map.Place

/** When Android Auto posts a destination, switch to the nav page and start navigation to it. */
internal suspend fun dashboardAaGoHandoff(
        pendingGo: State<Place?>,
        onGo: (Place) -> Unit,
        useAmniMap: MutableState<Boolean>,
        page: MutableState<DrivePage>,
    ) {
        pendingGo.value?.let { place ->
            useAmniMap.value = false
            page.value = DrivePage.NAV
            onGo(place)
            // Consumed only after onGo returns, so an exception in onGo leaves the destination
            // pending.
            AaNavState.consumeGo()
        }
    }
