package com.lordavex.drive.ui

import com.lordavex.drive.map.RoutePoint

/** Key for a route stop: its "lat,lon" pair. */
private object StopsKeyFormatter : (RoutePoint) -> CharSequence {
    /**
     * Two stops with identical coordinates produce the same key.
     */
    override fun invoke(p: RoutePoint): CharSequence {
        return "${p.lat},${p.lon}"
    }
}
