/*
 * Wraps onRead so each invoke runs that stored callback exactly once.
 */
package com.lordavex.drive.ui

internal class MsgBannerOnRead(private val onRead: () -> Unit) : () -> Unit { override fun invoke() = onRead() }
