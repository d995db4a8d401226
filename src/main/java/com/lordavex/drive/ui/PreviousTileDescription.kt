/*
 * Gives screen readers a fixed spoken label through the semantics contentDescription property.
 */
package com.lordavex.drive.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

// Accessibility description for the "previous" control.
internal object PreviousTileDescription : (SemanticsPropertyReceiver) -> Unit {
    /**
     * Sets only the description and no other semantics property.
     */
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        semantics.contentDescription = "Previous tile"
    }
}
