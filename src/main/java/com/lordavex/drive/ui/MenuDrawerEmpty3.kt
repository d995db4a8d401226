/*
 * No-op action whose invoke has an empty body and returns Unit.
 */
package com.lordavex.drive.ui

private object MenuDrawerEmpty3 : () -> Unit { override fun invoke() {} }
