/*
 * No-op (Float) -> Unit that receives a value and ignores it entirely.
 */
package com.lordavex.drive.ui

private object MenuDrawerEmptyFloat8 : (Float) -> Unit { override fun invoke(value: Float) {} }
