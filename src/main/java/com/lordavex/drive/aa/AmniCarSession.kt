package com.lordavex.drive.aa

import android.content.Intent

import androidx.car.app.Screen
import androidx.car.app.Session

/** One per Android Auto connection. Attaches the surface renderer, then shows the home screen. */
class AmniCarSession : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        // The renderer is tied to this session's lifecycle before the first screen appears.
        AaSurfaceRenderer.attach(carContext, lifecycle)
        return AaHomeScreen(carContext)
    }
}
