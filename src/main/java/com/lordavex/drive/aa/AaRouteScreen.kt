/*
 * Computes a driving route from the phone's current location to one place and shows the result on
 * the car screen. compute() runs when the screen is built and again on Retry. It launches a
 * coroutine that reads the tracker's location, asks OsrmRouting for a two-point route, and then
 * either records an error or stores the place and route in AaNavState along with a summary. Every
 * state change is followed by invalidate(), so onGetTemplate() rebuilds one of three views: a
 * loading message, an error with Retry, or a pane with Start and Clear.
 */
package com.lordavex.drive.aa

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

import com.lordavex.drive.AmniDriveApp
import com.lordavex.drive.map.OsrmRouting
import com.lordavex.drive.map.Place
import com.lordavex.drive.map.RoutePoint

import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Compute & present a route from the current location to a place. */
class AaRouteScreen(carContext: CarContext, private val place: Place) : Screen(carContext) {
    /**
     * The Main dispatcher keeps state writes and invalidate() on the UI thread.
     * Its job is the screen's lifecycle job, so work still running when the screen is destroyed
     * is cancelled.
     */
    private val scope = CoroutineScope(lifecycleScope.coroutineContext + Dispatchers.Main)
    private var loading = true
    private var summary: String = ""
    private var error: String? = null

    init { compute() }

    private fun compute() {
        // Clearing the old error and invalidating first makes a Retry show the spinner right away
        // instead of the stale error message.
        loading = true; error = null; invalidate()
        scope.launch {
            val app = carContext.applicationContext as? AmniDriveApp
            app?.tracker?.start()
            val loc = app?.tracker?.location?.value
            // The location is null if the app object is not AmniDriveApp, if there is no tracker,
            // or if the tracker has no value yet.
            if (loc == null) {
                error = "No GPS yet — wait for a fix on the phone, then try again"
                loading = false; invalidate(); return@launch
            }
            // The route has exactly two points: the origin first, then the destination.
            val pts = listOf(RoutePoint(loc.latitude, loc.longitude), RoutePoint(place.lat, place.lon))
            val route = OsrmRouting.route(pts)
            if (route == null) {
                error = "Could not build a route (need phone data)"
                loading = false; invalidate(); return@launch
            }
            // Shared navigation state is written only on success, so a failed attempt leaves any
            // earlier destination and route as they were.
            AaNavState.destination = place
            AaNavState.route = route
            summary = AaHomeScreen.formatRoute(route.distanceM, route.durationS)
            loading = false; invalidate()
        }
    }

    override fun onGetTemplate(): Template {
        // The checks run in order, loading first and then error, so the pane is reached only after
        // a successful compute() has filled summary.
        if (loading) {
            return MessageTemplate.Builder("Routing to ${place.name}…")
                .setHeaderAction(Action.BACK)
                .setLoading(true)
                .build()
        }
        error?.let { msg ->
            return MessageTemplate.Builder(msg)
                .setHeaderAction(Action.BACK)
                .setTitle("Route")
                .addAction(Action.Builder().setTitle("Retry").setOnClickListener { compute() }.build())
                .build()
        }

        val pane = Pane.Builder()
            .addRow(Row.Builder().setTitle(place.name).addText(place.detail.ifEmpty { "Destination" }).build())
            .addRow(Row.Builder().setTitle(summary).addText("OpenStreetMap · OSRM").build())
            .addAction(Action.Builder().setTitle("Start").setOnClickListener {
                // Keep the route and go back to the root screen.
                screenManager.popToRoot()
            }.build())
            .addAction(Action.Builder().setTitle("Clear").setOnClickListener {
                // Unlike Start, Clear drops the stored navigation state before returning to the
                // root screen.
                AaNavState.clear()
                screenManager.popToRoot()
            }.build())
            .build()

        return PaneTemplate.Builder(pane)
            .setTitle("Route ready")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
