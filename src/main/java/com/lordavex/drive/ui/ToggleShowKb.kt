/*
 * Click handler that flips the showKb flag through the isShowKb and setShowKb helpers.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.MutableState

class ToggleShowKb(private val showKb: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setShowKb(showKb, !isShowKb(showKb))
    }
}
