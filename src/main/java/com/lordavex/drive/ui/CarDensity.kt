package com.lordavex.drive.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.lordavex.drive.helium.HeliumCore

/**
 * Density whose font scale is the user text size. Text sizes are converted with
 * [HeliumCore.textDp], falling back to a 1.12 scale times the user size.
 */
data class CarDensity(
    override val density: Float,
    val user: Float,
) : Density {
    override val fontScale: Float get() = user

    override fun TextUnit.toDp(): Dp {
        val dp = HeliumCore.textDp(value, user)
        // Null falls back, e.g. 10.sp at user 1.0 gives 11.2.dp.
        return Dp(dp ?: (value * 1.12f * user))
    }

    /**
     * Inverts only the fallback formula; textDp is not consulted.
     */
    override fun Dp.toSp(): TextUnit = (value / (user * 1.12f)).sp
}
