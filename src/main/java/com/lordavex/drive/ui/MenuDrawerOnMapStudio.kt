/*
 * Wraps onMapStudio as () -> Unit, forwarding each invoke call to it.
 */
package com.lordavex.drive.ui

internal class MenuDrawerOnMapStudio(private val onMapStudio: () -> Unit) : () -> Unit { override fun invoke() = onMapStudio() }
