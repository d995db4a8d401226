/*
 * No-op (Float) -> Unit; whatever value arrives in p1 is discarded.
 */
package com.lordavex.drive.ui

private object TileLayoutPickerEmptyFloat5 : (Float) -> Unit { override fun invoke(p1: Float) {} }
