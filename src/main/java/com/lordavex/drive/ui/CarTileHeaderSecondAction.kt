/*
 * Header action that does nothing when invoked and returns Unit at once.
 */
package com.lordavex.drive.ui

internal object CarTileHeaderSecondAction : () -> Unit {
    override fun invoke() = Unit
}
