package com.lordavex.drive.ui

import com.lordavex.drive.aa.AaNavState

/** Opens the host search. */
internal object OpenHostSearchOnClick : () -> Unit {
    /**
     * A stateless singleton, so one shared instance serves every click.
     */
    override fun invoke() { AaNavState.openHostSearch() }
}
