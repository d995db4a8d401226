/*
 * Handles the current incoming message, doing nothing when it is null. It first reads the message
 * aloud if auto-read is on, then removes it from the feed after twelve seconds.
 */
package com.lordavex.drive.ui

import androidx.compose.runtime.State

import com.lordavex.drive.config.DriveConfig
import com.lordavex.drive.map.VoiceGuide
import com.lordavex.drive.media.IncomingMsg
import com.lordavex.drive.media.MessageFeed

import kotlinx.coroutines.delay

internal suspend fun dashboardMessageAutoDismiss(incoming: State<IncomingMsg?>, cfg: DriveConfig, voice: VoiceGuide) {
        incoming.value?.let { msg ->
            if (cfg.msgAutoRead) {
                voice.say("Message from ${msg.sender}. ${msg.text}", true)
            }
            // This waits 12000 ms; if the coroutine is cancelled first, MessageFeed.dismiss() is
            // never reached.
            delay(12000)
            MessageFeed.dismiss()
        }
    }
