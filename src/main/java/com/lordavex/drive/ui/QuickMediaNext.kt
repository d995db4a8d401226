package com.lordavex.drive.ui

import android.content.Context
import android.view.KeyEvent
import com.lordavex.drive.media.MediaSessionBridge

// Falls back to a media key event when no session handled the command.
private class QuickMediaNext(private val ctx: Context) : () -> Unit { override fun invoke() { if (!MediaSessionBridge.next()) ctx.mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT) } }
