/*
 * Adapts onDismiss to () -> Unit; every invoke delegates directly to it.
 */
package com.lordavex.drive.ui

internal class MsgBannerOnDismiss(private val onDismiss: () -> Unit) : () -> Unit { override fun invoke() = onDismiss() }
