package com.lordavex.drive.map

/**
 * Planlægger for sving-for-sving-guiden: den aktuelle manøvre, de kommende
 * manøvrer med akkumuleret afstand samt resterende afstand og tid.
 * Rene funktioner uden Android-kontekst.
 */
object NavGuide {
    data class Row(val idx: Int, val arrow: String, val text: String,
                   val street: String, val distM: Double, val distText: String)

    data class Plan(val now: Row, val next: List<Row>, val remainingM: Double,
                    val remainingS: Double, val arrived: Boolean)

    /** Plan pr. GPS-fix. null hvis TurnGuidance ikke giver noget cue. */
    fun plan(route: RouteResult, lat: Double, lon: Double, fromIdx: Int,
             maxNext: Int = 6): Plan? {
        val steps = route.steps
        val cue = TurnGuidance.cue(route, lat, lon, fromIdx)
            ?: return null
        val idx = cue.idx
        fun row(i: Int, d: Double): Row {
            val s = steps[i]
            return Row(i, TurnGuidance.arrowFor(s.type, s.modifier),
                TurnGuidance.phrase(s.type, s.modifier, s.name), s.name, d,
                TurnGuidance.distText(d))
        }
        // Aktuel manøvre, derefter de kommende med akkumuleret afstand.
        val now = row(idx, cue.distM)
        var dAcc = cue.distM
        val next = ArrayList<Row>()
        var i = idx
        /**
         * Adds step i's length before advancing, so row i+1 holds the distance to reach it: 200 m
         * to the cue plus a 500 m step gives 700 m.
         */
        while (i < steps.lastIndex && next.size < maxNext) {
            dAcc += steps[i].distanceM
            i++
            next.add(row(i, dAcc))
        }
        // Resterende afstand: til næste manøvre plus de følgende trins længder;
        // tiden skaleres efter andelen af rutens samlede længde.
        var remain = cue.distM
        /**
         * The last step's own length is never added.
         */
        for (j in idx until steps.lastIndex) remain += steps[j].distanceM
        /**
         * Route distances of 1 m or less skip the division and give 0 s. Example: 2500 m left of
         * 10000 m with 1200 s gives 300 s.
         */
        val durS = if (route.distanceM > 1.0)
            route.durationS * (remain / route.distanceM).coerceIn(0.0, 1.0) else 0.0
        val arrived = steps[idx].type == "arrive" && cue.distM < 80.0
        return Plan(now, next, remain, durS, arrived)
    }

    /** Resterende tid som tekst ("17 min" / "1 h 5 min"). */
    fun etaText(remainingS: Double): String {
        // Negative times clamp to 0. 3900 s rounds to 65 min, shown as "1 h 5 min".
        val total = Math.round(remainingS / 60.0).toInt().coerceAtLeast(0)
        val h = total / 60; val m = total % 60
        return if (total < 60) "$m min" else "$h h $m min"
    }

    /** Resterende afstand som tekst ("500 ft" / "14.8 mi"). */
    fun remainText(remainingM: Double): String =
        if (remainingM < 160.0) "${(remainingM * 3.28084).toInt()} ft"
        else "%.1f mi".format(remainingM / 1609.34)
}
