/*
 * Labels a dial tile for accessibility as "Bring <slot name in lower case> forward".
 */
package com.lordavex.drive.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import java.util.Locale

internal class DashDialTileDescription(
    private val cell: Cell,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // Locale.ROOT keeps the lowercasing the same whatever the device's locale.
        val label = cell.slot.name.lowercase(Locale.ROOT)
        semantics.contentDescription = "Bring $label forward"
    }
}
