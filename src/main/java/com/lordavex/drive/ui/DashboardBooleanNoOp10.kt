/*
 * Dashboard callback that accepts a Boolean and ignores the value.
 */
package com.lordavex.drive.ui

internal object DashboardBooleanNoOp10 : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
