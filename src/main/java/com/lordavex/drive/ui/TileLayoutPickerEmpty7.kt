/*
 * Stateless empty callback object: calling invoke has no observable effect at all.
 */
package com.lordavex.drive.ui

private object TileLayoutPickerEmpty7 : () -> Unit { override fun invoke() {} }
