/*
 * Header action that does nothing when invoked and returns Unit at once.
 */
package com.lordavex.drive.ui

internal object CarTileHeaderFirstAction : () -> Unit {
    override fun invoke() = Unit
}
