/*
 * Holds the onMedia callback and calls it once per invoke call.
 */
package com.lordavex.drive.ui

internal class MenuDrawerOnMedia(private val onMedia: () -> Unit) : () -> Unit { override fun invoke() = onMedia() }
