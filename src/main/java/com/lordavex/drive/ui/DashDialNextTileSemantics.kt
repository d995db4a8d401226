/*
 * Sets a fixed accessibility label, "Next tile", on whichever node applies these semantics.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

internal object DashDialNextTileSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Next tile"
    }
}
