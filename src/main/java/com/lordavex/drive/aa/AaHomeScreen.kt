package com.lordavex.drive.aa

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.coroutineScope

import com.lordavex.drive.AmniDriveApp

import kotlinx.coroutines.launch

import kotlin.math.roundToInt

/**
 * Android Auto root: a full-bleed map via NavigationTemplate.
 */
class AaHomeScreen(carContext: CarContext) : Screen(carContext) {

    init {
        // Start the location tracker when the car screen starts.
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {
                // Failures starting the tracker are swallowed so they cannot break the car
                // screen's start.
                runCatching {
                    (carContext.applicationContext as? AmniDriveApp)?.tracker?.start()
                }
            }
        })
        // Host search pulse → push the search screen while this screen is on top.
        lifecycle.coroutineScope.launch {
            AaNavState.hostSearchPulse.collect { n ->
                if (n > 0) {
                    // Before the first push the stack is empty and top throws: nothing is on top then.
                    val top = runCatching { screenManager.top }.getOrNull()
                    // Only pushes while this screen is on top, so search screens don't stack on
                    // other screens.
                    if (top === this@AaHomeScreen) {
                        runCatching { screenManager.push(AaSearchScreen(carContext)) }
                    }
                }
            }
        }
    }

    override fun onGetTemplate(): Template {
        return NavigationTemplate.Builder()
            .setActionStrip(ActionStrip.Builder().addAction(Action.APP_ICON).build())
            .setMapActionStrip(ActionStrip.Builder().addAction(Action.PAN).build())
            .build()
    }

    companion object {
        /** "6.9 mi · 15 min" from raw meters/seconds. */
        fun formatRoute(m: Double, s: Double): String {
            // 1609.344 m per mile. Example: 30257 m and 1140 s give "19 mi · 19 min".
            val miles = m / 1609.344
            val minutes = (s / 60.0).roundToInt()
            // Ten miles or more shows whole miles; below that, one decimal in the default locale.
            val d = if (miles >= 10) "${miles.roundToInt()}" else "%.1f".format(miles)
            return "$d mi · $minutes min"
        }
    }
}
