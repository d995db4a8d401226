/*
 * Holds two composable lambdas as static fields: one draws an empty box styled by dashPanel, the
 * other centres a slot's name in bold 8sp text in the look's soft colour.
 */
package com.lordavex.drive.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsDashLayouts {
    @JvmField
    val emptyPanel: @Composable ((Modifier) -> Unit) = { m ->
        Box(m.dashPanel())
    }

    /**
     * The Frame and PaddingValues arguments are ignored; the BoxScope receiver is what allows
     * centring the text.
     */
    @JvmField
    val slotNameLabel: @Composable BoxScope.(Slot, Frame, PaddingValues) -> Unit = { slot, _, _ ->
        Text(
            text = slot.name,
            modifier = Modifier.align(Alignment.Center),
            color = Dash.soft,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
