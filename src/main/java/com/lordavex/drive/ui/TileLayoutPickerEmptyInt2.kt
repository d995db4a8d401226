/*
 * No-op (Int) -> Unit: invoke receives p1 and simply drops it.
 */
package com.lordavex.drive.ui

private object TileLayoutPickerEmptyInt2 : (Int) -> Unit { override fun invoke(p1: Int) {} }
