/*
 * Shared singleton callback that takes no arguments and does nothing when called.
 */
package com.lordavex.drive.ui

private object HomeTilesNoOpAction : () -> Unit {
    override fun invoke() {}
}
