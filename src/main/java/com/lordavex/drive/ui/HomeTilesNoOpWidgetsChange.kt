/*
 * Shared singleton callback that receives a list of DashWidget values and discards it unchanged.
 */
package com.lordavex.drive.ui

private object HomeTilesNoOpWidgetsChange : (List<DashWidget>) -> Unit {
    override fun invoke(it: List<DashWidget>) {}
}
