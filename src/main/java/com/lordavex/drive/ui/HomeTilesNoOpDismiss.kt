/*
 * One shared zero-argument callback instance that returns at once without any effect.
 */
package com.lordavex.drive.ui

private object HomeTilesNoOpDismiss : () -> Unit {
    override fun invoke() {}
}
