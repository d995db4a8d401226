/*
 * Turns a dp cut size into a shape: each createOutline call converts the cut to pixels with the
 * given density and wraps buildChamferPath's result as a generic outline.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

class ChamferPolygonShape(private val cutDp: Dp = 22.dp) : Shape {
    /**
     * The layout direction is not used, so right-to-left layouts get the same outline.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Generic(buildChamferPath(size, with(density) { cutDp.toPx() }))
}
