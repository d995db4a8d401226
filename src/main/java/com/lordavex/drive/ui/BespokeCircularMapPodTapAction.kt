/*
 * Handles a tap on the map pod: it toggles the engine only when an Amni map exists and a car
 * surface is active, and otherwise opens the studio.
 */
package com.lordavex.drive.ui

internal class BespokeCircularMapPodTapAction(
    private val hasAmniMap: Boolean,
    private val carSurface: Boolean,
    private val onToggleEngine: () -> Unit,
    private val onOpenStudio: () -> Unit,
) : () -> Unit {
    override fun invoke() = if (hasAmniMap && carSurface) onToggleEngine() else onOpenStudio()
}
