/*
 * Single stateless callback instance that performs no action when invoked.
 */
package com.lordavex.drive.ui

internal object MenuDrawerNoop10 : () -> kotlin.Unit {

    override fun invoke() {}
}
