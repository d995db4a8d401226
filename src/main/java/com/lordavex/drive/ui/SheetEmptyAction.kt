/*
 * One shared object whose invoke does nothing and returns Unit on every call.
 */
package com.lordavex.drive.ui

internal object SheetEmptyAction : () -> Unit {
    override fun invoke() {}
}
