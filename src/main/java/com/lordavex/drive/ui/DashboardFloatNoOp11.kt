/*
 * Dashboard callback that accepts a Float and discards it.
 */
package com.lordavex.drive.ui

internal object DashboardFloatNoOp11 : (Float) -> Unit {
    override fun invoke(value: Float) {
    }
}
