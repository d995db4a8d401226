/*
 * No-op scale change handler; the received scale value is ignored entirely.
 */
package com.lordavex.drive.ui

private object OnScaleChanged : (Float) -> Unit {
    override fun invoke(s: Float) {}
}
