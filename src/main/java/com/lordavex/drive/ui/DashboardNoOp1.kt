/*
 * Empty no-argument dashboard callback; invoking it has no effect.
 */
package com.lordavex.drive.ui

internal object DashboardNoOp1 : () -> Unit {
    override fun invoke() {
    }
}
