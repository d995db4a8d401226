/*
 * No-op float change handler; the received value is discarded without effect.
 */
package com.lordavex.drive.ui

private object OnFloatChanged : (Float) -> Unit {
    override fun invoke(f: Float) {}
}
