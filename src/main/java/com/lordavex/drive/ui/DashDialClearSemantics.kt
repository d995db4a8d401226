package com.lordavex.drive.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

/**
 * With clearAndSetSemantics, this empty block leaves the subtree exposing no semantics.
 */
internal object DashDialClearSemantics : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(clearAndSetSemantics: SemanticsPropertyReceiver) {
        // sets nothing: the cleared node is left without semantics
    }
}
