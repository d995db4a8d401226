/*
 * Strokes a hexagon outline sized to the draw area, in p.err at 0.7 alpha when gated, otherwise in
 * p.acc at 0.65.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal class HoneycombStrokeDraw(private val gated: Boolean, private val p: AmniPalette, private val strokePx: Float) : (DrawScope) -> Unit {
	override fun invoke(invoke: DrawScope) = invoke.drawPath(buildHexagonPath(invoke.size), if (gated) p.err.copy(0.7f) else p.acc.copy(0.65f), style = Stroke(strokePx))
}
