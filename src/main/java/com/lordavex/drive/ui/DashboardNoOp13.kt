/*
 * Another empty no-argument dashboard callback with no effect when called.
 */
package com.lordavex.drive.ui

internal object DashboardNoOp13 : () -> Unit {
    override fun invoke() {
    }
}
