/*
 * Click callback that speaks the message's sender, then its text, as one string through the voice
 * guide.
 */
package com.lordavex.drive.ui

import com.lordavex.drive.map.VoiceGuide
import com.lordavex.drive.media.IncomingMsg

/** Reads the incoming message aloud. */
internal class SayMessageOnClick(
    private val voice: VoiceGuide,
    private val msg: IncomingMsg,
) : () -> Unit {
    override fun invoke() {
        voice.say("Message from ${msg.sender}. ${msg.text}", true)
    }
}
