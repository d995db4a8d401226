package com.lordavex.drive.ui

/**
 * Each call runs onRead; this wrapper holds no state of its own.
 */
private class MsgBannerOnRead(private val onRead: () -> Unit) : () -> Unit { override fun invoke() = onRead() }
